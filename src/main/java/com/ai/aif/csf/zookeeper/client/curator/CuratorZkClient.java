/*
 * Implements ZkClient by delegating each operation to a Curator framework that is built and
 * started in the constructor, with fixed-count retries and optional digest authentication. The
 * watcher-based reads pass the Watcher straight to Curator, so missing-node exceptions reach the
 * change engines. The no-watcher getChildren turns a missing node into an empty list.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 Curator 的 zookeeper 客户端，构造时即启动。
 */
public class CuratorZkClient implements ZkClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CuratorZkClient.class);

    private final CuratorFramework client;

    /**
     * @param passport 为 null 时不做认证；否则使用 digest 认证，新建节点只有创建者有全部权限
     */
    public CuratorZkClient(String serverList, int connectionTimeoutMs, int sessionTimeoutMs, int retryTimes,
            int retrySleepMs, Passport passport) {
        // RetryNTimes retries a failed operation up to retryTimes times, sleeping retrySleepMs
        // between tries. Nodes created without data, as createEphemeral does, get an empty byte
        // array.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(serverList)
                .connectionTimeoutMs(connectionTimeoutMs).sessionTimeoutMs(sessionTimeoutMs)
                .retryPolicy(new RetryNTimes(retryTimes, retrySleepMs)).defaultData(new byte[0]);
        if (passport != null) {
            // The credential is the "user:password" string as bytes, added to the session for the
            // digest scheme.
            builder.authorization("digest",
                    CommonUtils.getBytesFromStr(passport.getUserName() + ":" + passport.getPassword()))
                    .aclProvider(new ACLProvider() {
                        @Override
                        public List<ACL> getDefaultAcl() {
                            // Every node this client creates gets CREATOR_ALL_ACL, which grants
                            // all permissions to the authenticated identity that created it.
                            return ZooDefs.Ids.CREATOR_ALL_ACL;
                        }

                        @Override
                        public List<ACL> getAclForPath(String path) {
                            return ZooDefs.Ids.CREATOR_ALL_ACL;
                        }
                    });
        }
        client = builder.build();
        // start returns before the connection is up; callers wait with blockUntilConnected.
        client.start();
        LOGGER.info("zookeeper客户端已启动,地址:" + serverList + (passport != null ? ",使用digest认证" : ""));
    }

    @Override
    public boolean blockUntilConnected(long maxWaitTime, TimeUnit unit) throws InterruptedException {
        // The wait is clamped to int range, so Long.MAX_VALUE becomes Integer.MAX_VALUE instead of
        // wrapping to a negative value.
        return client.blockUntilConnected((int) Math.min(maxWaitTime, Integer.MAX_VALUE), unit);
    }

    @Override
    public void addStateListener(ConnectionStateListener listener) {
        client.getConnectionStateListenable().addListener(listener);
    }

    @Override
    public void revomveStateListener(ConnectionStateListener listener) {
        client.getConnectionStateListenable().removeListener(listener);
    }

    @Override
    public String createEphemeral(String path, boolean createParents) throws Exception {
        if (createParents) {
            // Missing parents are created as persistent nodes; only the last node is ephemeral and
            // disappears with the session.
            return client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
        }
        return client.create().withMode(CreateMode.EPHEMERAL).forPath(path);
    }

    @Override
    public void delete(String path) throws Exception {
        // ZooKeeper rejects deleting a node that has children or does not exist, and the exception
        // propagates to the caller.
        client.delete().forPath(path);
    }

    @Override
    public List<String> getChildren(String path) throws Exception {
        try {
            return client.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            // Only a missing node maps to an empty list; other failures are thrown.
            return new ArrayList<String>();
        }
    }

    @Override
    public List<String> getChildren(String path, Watcher watcher) throws Exception {
        return client.getChildren().usingWatcher(watcher).forPath(path);
    }

    @Override
    public byte[] getData(String path) throws Exception {
        return client.getData().forPath(path);
    }

    @Override
    public byte[] getData(String path, Watcher watcher) throws Exception {
        return client.getData().usingWatcher(watcher).forPath(path);
    }

    @Override
    public boolean exists(String path, Watcher watcher) throws Exception {
        // checkExists returns null for a missing node but still registers the watcher, which then
        // fires when the node is created.
        return client.checkExists().usingWatcher(watcher).forPath(path) != null;
    }

    @Override
    public void setData(String path, byte[] data) throws Exception {
        // The write is unversioned, so it overwrites the data whatever the node's current version.
        client.setData().forPath(path, data);
    }
}
