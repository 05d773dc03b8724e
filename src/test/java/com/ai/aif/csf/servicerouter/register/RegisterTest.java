/*
 * Exercises this process's ZooKeeper registration from end to end. It covers the node created by
 * the module start, client discovery of that node, URL building from configuration, the cluster
 * cross flag, moving the registration when the configured cluster changes, re-registration after a
 * lost session, and the final unregister. All tests share one ZooKeeper and one registration
 * started once per class. Methods run in name order, so the test starting with "unRegister" runs
 * last. Tests that change system properties, XConfig attributes or listeners restore them in
 * finally blocks, so later tests see the original setup.
 */
package com.ai.aif.csf.servicerouter.register;

import static com.ai.aif.csf.CsfTestSupport.ROOT;
import static com.ai.aif.csf.CsfTestSupport.await;
import static com.ai.aif.csf.CsfTestSupport.children;
import static com.ai.aif.csf.CsfTestSupport.put;
import static com.ai.aif.csf.CsfTestSupport.zk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.CsfTestSupport;
import com.ai.aif.csf.api.common.registry.Registry;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.registry.CfgRegistry;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.common.RouterInfo;
import com.ai.aif.csf.zookeeper.client.URL;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * This process registers itself through the module start (csf.xml maps app-test to
 * reg/clusters/reg-c1/normal); unRegister ends the registration for good, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {

    /**
     * Normal group of cluster reg-c1, where csf.xml places app-test.
     */
    private static final String GROUP = ROOT + "reg/clusters/reg-c1/normal";

    /**
     * HOST is what buildUrls returns. NODE is the node name actually created, which adds
     * monitorPort, hostWeight and zzseq.
     */
    private static final String HOST = "127.0.0.1:18080?serverName=app-test&protocol=socket&networkSegment="
            + "&ejbprotocol=iiop&java.naming.factory.initial=org.osjava.sj.MemoryContextFactory";

    private static final String NODE = HOST + "&monitorPort=&hostWeight=5&zzseq=csf";

    @BeforeClass
    public static void start() throws Exception {
        // The module start performs the registration these tests inspect.
        CsfTestSupport.start();
    }

    @Test
    public void hostRegisteredByTheModuleStartIsFoundByClients() throws Exception {
        assertEquals(Collections.singletonList(NODE), children(GROUP));
        assertEquals("started", System.getProperty("system.state"));
        // Without cross=Y in the URL, the cluster node's data is "non-cross".
        assertEquals("non-cross", new String(zk().getData().forPath(ROOT + "reg/clusters/reg-c1"), StandardCharsets.UTF_8));

        // A client policy maps app-test to reg-c1. Discovery updates asynchronously, so await
        // polls until getHostList returns exactly this host.
        put(ROOT + "reg/policies/clients/app-test?appcluster=reg-c1", "");
        RouterInfo info = new RouterInfo();
        info.setCentercode("reg");
        info.setServicecode("reg_Order_query");
        await(() -> ServiceRouter.getHostList("default", "reg", false, info).equals(
                Collections.singletonList(URL.valueOf(NODE))));
    }

    @Test
    public void buildUrlsFollowsTheMappingElseEveryCenter() throws Exception {
        assertEquals(Collections.singletonList(GROUP + "/" + HOST), ModuleManager.get(Registry.class).buildUrls());

        Element registry = XConfig.element("Csf.Server.Registry");
        // With a server name csf.xml does not map, the URL in this configuration lands under
        // crm/clusters/crm-c1.
        System.setProperty("csf.server.name", "app-unmapped");
        try {
            CfgRegistry cfg = XConfig.get(CfgRegistry.class);
            assertEquals(Collections.singletonList(ROOT + "crm/clusters/crm-c1/normal/" + HOST.replace("app-test", "app-unmapped")),
                    new ZookeeperRegistry(cfg).buildUrls());
            // gray=Y switches the group segment from normal to gray.
            registry.addAttribute("gray", "Y");
            assertTrue(new ZookeeperRegistry(cfg).buildUrls().get(0).startsWith(ROOT + "crm/clusters/crm-c1/gray/"));

            // Without csf.host.port no URL is built, and addUrl refuses with
            // SERVER_REGISTRER_WITHOUT_URL_ERROR instead of registering nothing.
            System.clearProperty("csf.host.port");
            assertTrue(new ZookeeperRegistry(cfg).buildUrls().isEmpty());
            try {
                new ZookeeperRegistry(cfg).addUrl();
                fail();
            } catch (CsfException e) {
                assertEquals(CsfError.SERVER_REGISTRER_WITHOUT_URL_ERROR, e.getError());
            }
        } finally {
            // Removing gray and resetting both properties keeps later tests on the mapped, normal
            // registration.
            registry.addAttribute("gray", null);
            System.setProperty("csf.server.name", CsfTestSupport.SERVER_NAME);
            System.setProperty("csf.host.port", CsfTestSupport.HOST_PORT);
        }
    }

    @Test
    public void clusterCrossFlagIsSetUnlessAnotherValueConflicts() throws Exception {
        // With cross=Y, register writes "cross" into the cluster node.
        Register cross = new Register(ROOT + "regx/clusters/regx-c1/normal/10.1.0.1:7001?cross=Y");
        cross.register();
        assertEquals("cross", new String(zk().getData().forPath(ROOT + "regx/clusters/regx-c1"), StandardCharsets.UTF_8));
        cross.unregister();
        assertTrue(children(ROOT + "regx/clusters/regx-c1/normal").isEmpty());

        // An existing "non-cross" value is kept rather than overwritten by cross=Y.
        put(ROOT + "regx/clusters/regx-c2", "non-cross");
        Register conflicting = new Register(ROOT + "regx/clusters/regx-c2/normal/10.1.0.2:7001?cross=Y");
        conflicting.register();
        assertEquals("non-cross", new String(zk().getData().forPath(ROOT + "regx/clusters/regx-c2"), StandardCharsets.UTF_8));
        conflicting.unregister();
    }

    @Test
    public void configuredClusterMovesTheRegistration() throws Exception {
        // Naming reg-c2 in the app's cluster config moves the node from reg-c1 to reg-c2. Setting
        // it back to reg-c1 returns it, so later tests again find it under GROUP.
        put(ROOT + "reg/config/apps/app-test/cluster/reg-c2", "");
        await(() -> children(ROOT + "reg/clusters/reg-c2/normal").equals(Collections.singletonList(NODE))
                && children(GROUP).isEmpty());

        put(ROOT + "reg/config/apps/app-test/cluster/reg-c1", "");
        await(() -> children(GROUP).equals(Collections.singletonList(NODE))
                && children(ROOT + "reg/clusters/reg-c2/normal").isEmpty());
    }

    /**
     * RegisterManager's own listener is wrapped, so a state shows in the queue once the manager
     * has handled it (the re-registration included).
     */
    @Test
    public void sessionLostAndRemadeRegistersAgain() throws Exception {
        // The ephemeral owner is the creating session's id. A different id at the end proves the
        // node was recreated in a new session.
        long owner = zk().checkExists().forPath(GROUP + "/" + NODE).getEphemeralOwner();
        // The manager's listener is swapped for a wrapper that calls it first and then records the
        // state, so a queued state means the manager has already handled it.
        final ConnectionStateListener manager = RegisterManager.getInstance().connectionStateListener;
        final BlockingQueue<ConnectionState> handled = new LinkedBlockingQueue<ConnectionState>();
        ConnectionStateListener observed = new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                manager.stateChanged(client, newState);
                handled.add(newState);
            }
        };
        ServiceRouter.getClient().revomveStateListener(manager);
        ServiceRouter.getClient().addStateListener(observed);
        try {
            // Stopping the server ends the session (LOST). Restarting it lets the client reconnect
            // (RECONNECTED), which should trigger re-registration.
            CsfTestSupport.server().stop();
            awaitHandled(handled, ConnectionState.LOST);
            CsfTestSupport.server().restart();
            awaitHandled(handled, ConnectionState.RECONNECTED);
        } finally {
            // The manager's own listener is put back even if awaiting fails.
            ServiceRouter.getClient().revomveStateListener(observed);
            ServiceRouter.getClient().addStateListener(manager);
        }
        assertNotEquals(owner, zk().checkExists().forPath(GROUP + "/" + NODE).getEphemeralOwner());
    }

    /**
     * Skips other states, such as SUSPENDED before LOST, until the wanted one arrives. Each poll
     * waits up to 20 s, so the total wait can be longer when other states keep coming.
     */
    private static void awaitHandled(BlockingQueue<ConnectionState> handled, ConnectionState state)
            throws InterruptedException {
        ConnectionState next;
        do {
            next = handled.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + state + " in 20 s", next);
        } while (next != state);
    }

    @Test
    public void unRegisterRemovesTheNodesAndRefusesASecondRegister() throws Exception {
        // Unregistering deletes the node. register may then run only once per process, so a second
        // call throws a RuntimeException with this fixed message.
        ServiceRouter.unRegister();
        assertTrue(children(GROUP).isEmpty());
        try {
            ServiceRouter.register();
            fail();
        } catch (RuntimeException e) {
            assertEquals("注册接口只能够调用一次", e.getMessage());
        }
    }
}
