/*
 * Starts, once per JVM, an in-process ZooKeeper TestingServer on the port taken from the
 * configured server list, then a plain Curator client connected to it, then the modules. Later
 * start calls return at once. Tests write, delete and list nodes through that client, and use
 * await to poll until the modules' watched state catches up.
 */
package com.ai.aif.csf;

import com.ai.aif.csf.config.common.named.CfgNameServerZK;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.ModuleManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;

/**
 * One in-process ZooKeeper (on the port the test csf.xml names) and one module start, shared by
 * every test class in the JVM; plus a plain Curator client for the tests' own writes.
 */
public final class CsfTestSupport {

    public static final String SERVER_NAME = "app-test";

    public static final String HOST_PORT = "18080";

    public static final String ROOT = "/busidomain/csf/default/";

    /**
     * Null until start runs; the null check in start uses it as the started-once flag.
     */
    private static TestingServer server;

    private static CuratorFramework zk;

    private CsfTestSupport() {
    }

    /**
     * synchronized together with the null check lets many test classes call this, with the work
     * done once; the system properties are set first so that they are already in place when the
     * configuration is read and the modules start.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        System.setProperty("csf.server.name", SERVER_NAME);
        System.setProperty("csf.host.ip", "127.0.0.1");
        System.setProperty("csf.host.port", HOST_PORT);
        String serverList = XConfig.get(CfgNameServerZK.class).zkServerList();
        int port = Integer.parseInt(serverList.substring(serverList.lastIndexOf(':') + 1));
        // Null data directory and -1 values leave the choice to Curator; the data directory is
        // deleted on close, the tick time is 500 ms, and the final true starts the server at once.
        server = new TestingServer(new InstanceSpec(null, port, -1, -1, true, -1, 500, -1), true);
        zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(200));
        zk.start();
        // Blocks until connected so a test's first put does not race the session setup.
        zk.blockUntilConnected();
        ModuleManager.start();
    }

    public static TestingServer server() {
        return server;
    }

    public static CuratorFramework zk() {
        return zk;
    }

    /**
     * Creates the persistent node with its parents, or sets its data.
     */
    public static void put(String path, String data) throws Exception {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // The check chooses between create, which also makes any missing parents, and setData,
        // which overwrites without a version check; a null data string throws before either call.
        if (zk.checkExists().forPath(path) == null) {
            zk.create().creatingParentsIfNeeded().forPath(path, bytes);
        } else {
            zk.setData().forPath(path, bytes);
        }
    }

    public static void delete(String path) throws Exception {
        try {
            // Removes the whole subtree; a missing node counts as done, so a delete may be
            // repeated.
            zk.delete().deletingChildrenIfNeeded().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        }
    }

    public static List<String> children(String path) throws Exception {
        return zk.getChildren().forPath(path);
    }

    /**
     * Waits up to ten seconds for a watched change to show; an exception counts as not yet.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Deadline ten seconds ahead; the condition is tried at least once, with 50 ms sleeps
        // between tries.
        long end = System.currentTimeMillis() + 10000;
        Exception last = null;
        while (true) {
            try {
                // Boolean.TRUE.equals treats a null result as not yet, not as an error.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                // The last exception from the condition, if any, becomes the cause, to show why it
                // never held.
                throw new AssertionError("condition not met in 10 s", last);
            }
            Thread.sleep(50);
        }
    }
}
