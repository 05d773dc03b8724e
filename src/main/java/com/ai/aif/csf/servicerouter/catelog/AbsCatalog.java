/*
 * Base for ZooKeeper-backed catalogs with a one-way lifecycle: LATENT, then STARTED, then CLOSED.
 * start and close each check the state, lock, and check again on stateLocker, so initOnce and
 * closeOnce run once per successful transition. Subclasses supply these hooks and may call start
 * before reads so that initialization happens lazily.
 */
package com.ai.aif.csf.servicerouter.catelog;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsCatalog implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbsCatalog.class);

    /**
     * Serializes state transitions, while the AtomicReference allows the first unlocked check.
     */
    private final Object stateLocker = new Object();

    protected enum State {
        LATENT, // 初始化
        STARTED, // 已启动
        CLOSED, // 结束（终止状态）
    }

    /**
     * 控制同步目录的状态
     */
    protected final AtomicReference<State> state = new AtomicReference<AbsCatalog.State>(State.LATENT);

    protected final String path;

    protected final String centerCode;

    protected final String logPrefix;
    
    /**
     * A blank path fails with IllegalArgumentException, but centerCode may be empty, as the
     * tenant-level catalogs pass "".
     */
    public AbsCatalog(String centerCode, String path) {
        this.centerCode = centerCode;
        this.path = path;
        Preconditions.checkArgument(StringUtils.isNotBlank(this.path), "不能创建路径为空的目录");
        logPrefix = "[中心:" + this.centerCode + ",路径:" + this.path + "]";
    }

    protected void start() {

        // Once the state is STARTED or CLOSED, start does nothing, so a closed catalog is never
        // reopened.
        if (this.state.get() == State.LATENT) {
            synchronized (stateLocker) {
                if (this.state.get() == State.LATENT) {
                    try {
                        // If initOnce throws, the exception is logged and state stays LATENT, so
                        // the next start call retries initialization.
                        initOnce();
                        this.state.set(State.STARTED);
                    }
                    catch (Exception e) {
                        LOGGER.error(logPrefix + "初始化目录失败", e);
                    }
                }
            }

        }
    }

    /**
     * 初次初始化
     */
    protected abstract void initOnce();

    @Override
    public void close() throws IOException {
        // Closing a LATENT catalog does nothing and leaves it LATENT. If closeOnce throws, the
        // state stays STARTED and the IOException propagates.
        if (state.get() == State.STARTED) {
            synchronized (stateLocker) {
                if (state.get() == State.STARTED) {
                    closeOnce();
                    state.set(State.CLOSED);
                }
            }
        }
    }

    /**
     * 终止目录
     */
    protected abstract void closeOnce() throws IOException;
}
