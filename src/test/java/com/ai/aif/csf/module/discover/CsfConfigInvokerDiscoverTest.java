package com.ai.aif.csf.module.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.csf.CsfTestSupport;
import com.ai.aif.csf.config.server.discover.CfgCsfConfigDiscover;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.discover.csv.OrderCSVImpl;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML file discovery (csf-services.xml, a missing file, csf-services-more.xml), made as its
 * auto-config makes it.
 */
public class CsfConfigInvokerDiscoverTest {

    private static final String CODE = "crm_IOrderSV_query";

    private static InvokerDiscoverApi discover;

    @BeforeClass
    public static void start() throws Exception {
        CsfTestSupport.start();
        // Built and started here rather than by the module start.
        CsfConfigInvokerDiscover config = new CsfConfigInvokerDiscover(XConfig.get(CfgCsfConfigDiscover.class));
        config.doStart();
        discover = config;
    }

    @Test
    public void doStartLoadsServicesFromTheFiles() throws Exception {
        ServiceInvokeInfo info = discover.lookup(CODE, "1.0");
        assertEquals("crm", info.centerCode);
        assertEquals(OrderCSVImpl.class.getMethod("query", String.class, int.class), info.implMethod);
        assertEquals("orderId", info.inParamMetaDatas[0].paramKey);
        assertTrue(info.inParamMetaDatas[0].nullPermitted);
        assertEquals(int.class, info.inParamMetaDatas[1].paramClass);
        assertFalse(info.inParamMetaDatas[1].nullPermitted);
        // Keys here join code and version, e.g. crm_IOrderSV_query_1.0, unlike the other
        // discovers, which key by code alone.
        assertEquals(new HashSet<>(Arrays.asList(CODE + "_1.0", CODE + "_1.2", CODE + "_1.1", CODE + "_2.9", CODE + "_2.10")),
                discover.lookupAll().keySet());
    }

    @Test
    public void versionsMissingFileAndBrokenService() throws Exception {
        // exact version, here from the file after the missing one
        assertEquals("1.1", discover.lookup(CODE, "1.1").version);
        // else the highest of the same major version: the later 1.1 does not replace 1.2
        assertEquals("1.2", discover.lookup(CODE, "1.5").version);
        // the minor numbers compare as numbers: 2.10 replaces 2.9; a major number alone finds it
        assertEquals("2.10", discover.lookup(CODE, "2").version);
        // A known code with no 3.x version gives null, not an exception.
        assertNull(discover.lookup(CODE, "3.0"));
        // the broken service is skipped, the one after it in its file is loaded
        assertNull(discover.lookup("crm_IOrderSV_lost", "1.0"));
    }
}
