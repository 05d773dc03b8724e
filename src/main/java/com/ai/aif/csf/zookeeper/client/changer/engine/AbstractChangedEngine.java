/*
 * Subclasses supply read, which fetches the node and sets the given watcher, and refresh, which
 * hands the value to a callback. The lock serializes start and every reload, so refresh calls for
 * one engine never overlap. The state, scheduled, stale and watcher fields are shared by the
 * caller's thread, ZooKeeper event threads and the executor.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听一个节点的公共部分：start() 同步读取并回调；之后每次变化、以及会话丢失后重连，
 * 都在独立线程里重新读取（同时重设一次性监听）并回调；close() 之后不再回调。
 */
abstract class AbstractChangedEngine<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractChangedEngine.class);

    /** 监听回调不在 zookeeper 事件线程里执行，避免阻塞它 */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("csf-zk-changer-%d").setDaemon(true).build());

    /**
     * LATENT moves to STARTED on start, goes back to LATENT if the first read fails, and moves to
     * CLOSED on close from any state.
     */
    private enum State {
        LATENT, STARTED, CLOSED
    }

    protected final String path;

    protected final ZkClient client;

    private final AtomicReference<State> state = new AtomicReference<State>(State.LATENT);

    private final Object lock = new Object();

    /** 已有一次重新读取在排队 */
    private final AtomicBoolean scheduled = new AtomicBoolean(false);

    /** 会话丢失或读取失败后置位，重连时重新读取 */
    private final AtomicBoolean stale = new AtomicBoolean(false);

    /** 当前这次启动的监听，旧监听触发时不做任何事 */
    private volatile Watcher watcher;

    private final ConnectionStateListener stateListener = new ConnectionStateListener() {
        @Override
        public void stateChanged(CuratorFramework c, ConnectionState newState) {
            // After LOST the existing watches cannot be relied on, so the value is marked stale;
            // thanks to compareAndSet, only the first CONNECTED or RECONNECTED after that triggers
            // a reload.
            if (newState == ConnectionState.LOST) {
                stale.set(true);
            }
            else if ((newState == ConnectionState.CONNECTED || newState == ConnectionState.RECONNECTED)
                    && stale.compareAndSet(true, false)) {
                scheduleReload();
            }
        }
    };

    AbstractChangedEngine(String path, ZkClient client) {
        this.path = path;
        this.client = client;
    }

    /** 读取节点并用 watcher 监听它，节点不存在时监听它的创建 */
    abstract T read(Watcher watcher) throws Exception;

    abstract void refresh(T value, boolean isInit);

    /**
     * 同步读取并以 isInit=true 回调后返回；失败时抛出非受检异常，并可再次调用 start()。
     */
    public void start() {
        synchronized (lock) {
            // Starting an already started engine does nothing; starting a closed engine throws
            // below.
            if (state.get() == State.STARTED) {
                return;
            }
            if (!state.compareAndSet(State.LATENT, State.STARTED)) {
                throw new IllegalStateException("监听已关闭,不能再启动,路径:" + path);
            }
            boolean success = false;
            // Each start uses a new watcher object, so a watcher left over from an earlier failed
            // start no longer matches the field, and its events are ignored.
            Watcher current = newWatcher();
            watcher = current;
            stale.set(false);
            // The listener is registered before the first read, so a session loss during that read
            // still marks the value stale.
            client.addStateListener(stateListener);
            try {
                refresh(read(current), true);
                success = true;
            }
            catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.error("启动节点监听失败,路径:" + path, e);
                throw e instanceof RuntimeException ? (RuntimeException) e
                        : new IllegalStateException("启动节点监听失败,路径:" + path, e);
            }
            finally {
                // On failure the engine returns to LATENT so start can be retried.
                if (!success) {
                    watcher = null;
                    state.compareAndSet(State.STARTED, State.LATENT);
                }
                // This also covers a close that runs without the lock: if close set CLOSED after
                // the state check, the listener added above is removed here.
                if (state.get() != State.STARTED) {
                    client.revomveStateListener(stateListener);
                }
            }
        }
    }

    /** 结束监听，之后的事件都被忽略；不等待正在执行的回调 */
    public void close() {
        // getAndSet makes repeated close calls do nothing, and clearing watcher makes pending
        // watch events and queued reloads return early.
        if (state.getAndSet(State.CLOSED) != State.CLOSED) {
            watcher = null;
            client.revomveStateListener(stateListener);
        }
    }

    private Watcher newWatcher() {
        return new Watcher() {
            @Override
            public void process(WatchedEvent event) {
                switch (event.getType()) {
                    case NodeCreated:
                    case NodeDeleted:
                    case NodeDataChanged:
                    case NodeChildrenChanged:
                        // Only the current start's watcher schedules reloads; NodeCreated matters
                        // when read left an exists watch on a missing node.
                        if (this == watcher) {
                            scheduleReload();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void scheduleReload() {
        // While one reload is queued, further events are dropped, so three quick child changes
        // produce one reload that reads the latest list.
        if (state.get() == State.STARTED && scheduled.compareAndSet(false, true)) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    private void reload() {
        // The flag is cleared before the read, so an event arriving during the read queues another
        // reload instead of being lost.
        scheduled.set(false);
        synchronized (lock) {
            Watcher current = watcher;
            // State and watcher are checked again inside the lock, because close may have run
            // after this reload was queued.
            if (state.get() != State.STARTED || current == null) {
                return;
            }
            T value;
            try {
                value = read(current);
            }
            catch (Exception e) {
                // A failed read may have set no watch, so the value is marked stale and the next
                // CONNECTED or RECONNECTED event reloads it.
                stale.set(true);
                LOGGER.error("读取节点失败,重连后再次读取,路径:" + path, e);
                return;
            }
            try {
                refresh(value, false);
            }
            catch (Exception e) {
                // A failing callback is only logged; the watch set by the read stays, so the next
                // change still reloads.
                LOGGER.error("刷新节点变化失败,路径:" + path, e);
            }
        }
    }
}
