/*
 * Checks that RouterRegistryConfig reads the center code, data center type, properties with
 * defaults and per-center cluster entries from the loaded configuration, and that getCsfCluster
 * falls back to "defaultCluster" when the Csf.Server.Registry element has no cluster attribute.
 */
package com.ai.aif.csf.servicerouter.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.csf.configure.factory.XConfig;

import org.dom4j.Element;
import org.junit.Test;

public class RouterRegistryConfigTest {

    @Test
    public void readsRouterXmlAndTheRegistryCluster() {
        assertEquals("crm", RouterRegistryConfig.getCsfCenterCode());
        assertEquals("normal", RouterRegistryConfig.getCsfDataCenterType());
        assertEquals("/opt/app", RouterRegistryConfig.getProperty("app.server.path", "/x"));
        // An absent key yields the caller's default.
        assertEquals("/x", RouterRegistryConfig.getProperty("no.such", "/x"));
        assertEquals("crm-c2", RouterRegistryConfig.getClusterConfig("crm", "crm-c2").getName());
        // Lookup needs both center and cluster to match, so an unknown cluster or another center
        // gives null.
        assertNull(RouterRegistryConfig.getClusterConfig("crm", "crm-c9"));
        assertNull(RouterRegistryConfig.getClusterConfig("bill", "crm-c1"));

        assertEquals("crm-c1", RouterRegistryConfig.getCsfCluster());
        Element registry = XConfig.element("Csf.Server.Registry");
        // In dom4j a null value removes the attribute.
        registry.addAttribute("cluster", null);
        try {
            assertEquals("defaultCluster", RouterRegistryConfig.getCsfCluster());
        } finally {
            // Restored in finally so later code in the same JVM sees crm-c1 even if the assertion
            // fails.
            registry.addAttribute("cluster", "crm-c1");
        }
    }
}
