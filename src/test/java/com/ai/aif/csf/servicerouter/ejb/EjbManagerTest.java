/*
 * Tests that EjbManager turns a host URL and a JNDI name into a bean. It looks up the home bound
 * in naming, calls create on it, and caches the result per name and host pair. The host comes from
 * the URL this process registered, so CsfTestSupport.start must run first. A shared counter on the
 * home shows how many times create really ran.
 */
package com.ai.aif.csf.servicerouter.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ai.aif.csf.CsfTestSupport;
import com.ai.aif.csf.api.common.registry.Registry;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.zookeeper.client.URL;

import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.InitialContext;

import org.junit.Test;

public class EjbManagerTest {

    /**
     * create is the method the manager is expected to call, and the test counts those calls.
     */
    public interface OrderHome extends EJBHome {
        Object create();
    }

    /** The EJB server's home, bound in its naming as the server would bind it. */
    static class ServerHome implements OrderHome {
        /**
         * Each create returns "bean-N", where N is 1 for the first call, 2 for the second, and so
         * on.
         */
        final AtomicInteger created = new AtomicInteger();
        public Object create() { return "bean-" + created.incrementAndGet(); }
        public void remove(Handle handle) { }
        public void remove(Object primaryKey) { }
        public EJBMetaData getEJBMetaData() { return null; }
        public HomeHandle getHomeHandle() { return null; }
    }

    @Test
    public void looksUpNarrowsCreatesAndCachesPerJndiNameAndHost() throws Exception {
        CsfTestSupport.start();
        // the host as its registration publishes it: the last step of the node path
        String node = ModuleManager.get(Registry.class).buildUrls().get(0);
        // The registered node path ends in the host URL, so the text after the last '/' parses
        // back into that URL.
        URL host = URL.valueOf(node.substring(node.lastIndexOf('/') + 1));
        ServerHome home = new ServerHome();
        // rebind replaces any earlier binding, so a repeat run in the same JVM does not fail.
        new InitialContext().rebind("crm.order.OrderHome", home);

        Object bean = EjbManager.getInstance().getEJBObject(host, "crm.order.OrderHome", OrderHome.class);
        assertEquals("bean-1", bean);
        // Same name and host return the cached object, and create is not called again.
        assertSame(bean, EjbManager.getInstance().getEJBObject(host, "crm.order.OrderHome", OrderHome.class));
        // Only the port changes, yet that makes a distinct cache key, so create runs a second
        // time.
        URL other = URL.valueOf(host.toFullString().replace(":18080", ":18081"));
        assertEquals("bean-2", EjbManager.getInstance().getEJBObject(other, "crm.order.OrderHome", OrderHome.class));
        assertEquals(2, home.created.get());
    }
}
