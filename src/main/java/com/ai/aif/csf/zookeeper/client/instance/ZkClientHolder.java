/*
 * Keeps one ZooKeeper client per server-list string in a static concurrent map, so every caller
 * passing the same string shares the client the first caller caused to be built. The five-argument
 * overload passes a null passport to the six-argument one.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 按服务器地址缓存已启动的客户端，同一地址只创建一个。
 */
public final class ZkClientHolder {

    /**
     * Keyed by the exact serverList text, so the same servers written in another order give a
     * second client; nothing here ever removes an entry.
     */
    private static final ConcurrentHashMap<String, ZkClient> CLIENTS = new ConcurrentHashMap<String, ZkClient>();

    private ZkClientHolder() {
    }

    public static ZkClient getInstance(String serverList, int timeout, int sessionTimeout, int retryTimes,
            int retrySleepMs) {
        return getInstance(serverList, timeout, sessionTimeout, retryTimes, retrySleepMs, null);
    }

    /** 同一地址已有客户端时直接返回它，不再比较认证信息 */
    public static ZkClient getInstance(String serverList, final int timeout, final int sessionTimeout,
            final int retryTimes, final int retrySleepMs, final Passport passport) {
        // computeIfAbsent runs the factory at most once per key, even when calls race; later calls
        // with other timeouts, retries or passport get the first client unchanged. A null
        // serverList makes ConcurrentHashMap throw NullPointerException.
        return CLIENTS.computeIfAbsent(serverList, new Function<String, ZkClient>() {
            @Override
            public ZkClient apply(String key) {
                return new CuratorZkClient(key, timeout, sessionTimeout, retryTimes, retrySleepMs, passport);
            }
        });
    }
}
