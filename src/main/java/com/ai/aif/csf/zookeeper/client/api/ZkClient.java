/*
 * Covers the ZooKeeper operations used here: waiting for a connection, state listeners, ephemeral
 * creation, deletion, and reads with or without one-shot watchers. The watcher variants of
 * getChildren and getData throw when the node is missing. The change engines handle that by
 * falling back to exists with the same watcher.
 */
package com.ai.aif.csf.zookeeper.client.api;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.Watcher;

/**
 * zookeeper 客户端。
 */
public interface ZkClient {

    /** 等待连接成功，超时返回 false */
    boolean blockUntilConnected(long maxWaitTime, TimeUnit unit) throws InterruptedException;

    /**
     * Listeners receive connection state changes such as LOST and RECONNECTED; the change engines
     * use them to reload after a session loss.
     */
    void addStateListener(ConnectionStateListener listener);

    void revomveStateListener(ConnectionStateListener listener);

    /** 创建临时节点，父节点按需创建为持久节点，返回创建的路径 */
    String createEphemeral(String path, boolean createParents) throws Exception;

    void delete(String path) throws Exception;

    /** 子节点，节点不存在时为空 */
    List<String> getChildren(String path) throws Exception;

    /** 读取子节点并设置一次性监听，节点不存在时抛出 NoNodeException */
    List<String> getChildren(String path, Watcher watcher) throws Exception;

    byte[] getData(String path) throws Exception;

    /** 读取数据并设置一次性监听，节点不存在时抛出 NoNodeException */
    byte[] getData(String path, Watcher watcher) throws Exception;

    /** 判断节点是否存在，并在该节点上设置一次性监听（包括其创建） */
    boolean exists(String path, Watcher watcher) throws Exception;

    void setData(String path, byte[] data) throws Exception;
}
