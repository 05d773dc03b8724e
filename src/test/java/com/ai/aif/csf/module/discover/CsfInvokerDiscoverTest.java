/*
 * Checks the class-name scan discover that the module start registers: which classes it picks, how
 * codes, centers, versions, parameter names and bean keys come out, the URLs it produces, and how
 * an unknown code fails. One test also builds a second discover with the configured mode set to
 * spring, to show the bean key switching. It then resets that attribute.
 */
package com.ai.aif.csf.module.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.aif.csf.CsfTestSupport;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.discover.CfgCsfDiscover;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.module.discover.csv.IOrderSV;
import com.ai.aif.csf.module.discover.csv.OrderCSVImpl;
import com.ai.aif.csf.module.discover.csv.sub.IBillSV;
import com.ai.aif.csf.platform.process.impl.InnerProcessSVImpl;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;
import com.ai.aif.csf.zookeeper.client.URL;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The class-name scan, which the module start makes the InvokerDiscoverApi.
 */
public class CsfInvokerDiscoverTest {

    @BeforeClass
    public static void start() throws Exception {
        CsfTestSupport.start();
    }

    @Test
    public void moduleStartDiscoversScannedServices() throws Exception {
        // The module-managed discover is shared with the other test classes, so this test only
        // reads it.
        InvokerDiscoverApi discover = ModuleManager.get(InvokerDiscoverApi.class);
        assertTrue(discover instanceof CsfInvokerDiscover);
        ServiceInvokeInfo info = discover.lookup("crm_IOrderSV_query", "1.0");
        assertEquals(OrderCSVImpl.class, info.implClass);
        assertEquals("crm", info.centerCode);
        assertEquals("orderId", info.inParamMetaDatas[0].paramKey);
        assertEquals("count", info.inParamMetaDatas[1].paramKey);
        // LoneCSVImpl and TwoCSVImpl are missing because neither has exactly one interface;
        // crm_order is the process service.
        assertEquals(new HashSet<>(Arrays.asList("crm_IOrderSV_query", "BILL_charge", "crm_order")),
                discover.lookupAll().keySet());
        // One URL per code, three here; the BILL_charge URL carries version 2.1, center bill,
        // protocol http from @ServiceAttributes, and the timeouts.
        List<URL> urls = discover.toUrls();
        assertEquals(3, urls.size());
        assertTrue(urls.contains(URL.valueOf(CsfTestSupport.ROOT + "bill/services/BILL_charge?service_version=2.1"
                + "&CENTER_CODE=bill&protocol=http&frontend_timeout=60000&cTime=60000&sTime=60000")));
    }

    @Test
    public void codesCentersParamsBeanKeysAndUnknownCode() throws Exception {
        InvokerDiscoverApi discover = ModuleManager.get(InvokerDiscoverApi.class);
        // Version 2.1 comes from @Service and center bill from @Center on IBillSV; a null version
        // is accepted, and the bean key is the interface name.
        ServiceInvokeInfo bill = discover.lookup("BILL_charge", null);
        assertEquals("bill", bill.centerCode);
        assertEquals("2.1", bill.version);
        assertEquals(IBillSV.class.getName(), bill.beanKey);
        // a double takes two local variable slots
        assertEquals("amount", bill.inParamMetaDatas[0].paramKey);
        assertEquals("account", bill.inParamMetaDatas[1].paramKey);

        // crm_order maps to InnerProcessSVImpl, with vmTag as its first parameter.
        ServiceInvokeInfo process = discover.lookup("crm_order", null);
        assertEquals(InnerProcessSVImpl.class, process.implClass);
        assertEquals("crm", process.centerCode);
        assertEquals("vmTag", process.inParamMetaDatas[0].paramKey);

        // An unknown code throws SERVER_SERVICE_BASEINFO_EMPTY rather than returning null.
        CsfException e = assertThrows(CsfException.class, () -> discover.lookup("crm_IOrderSV_none", "1.0"));
        assertEquals(CsfError.SERVER_SERVICE_BASEINFO_EMPTY, e.getError());

        // Edits the live csf.xml element; in finally, a null value makes dom4j remove the
        // attribute again.
        Element section = XConfig.element("Csf.Server.Discover.Csf");
        section.addAttribute("mode", "spring");
        try {
            CsfInvokerDiscover spring = new CsfInvokerDiscover(XConfig.get(CfgCsfDiscover.class));
            spring.doStart();
            // In spring mode the bean key becomes the implementation's bean name, orderCSVImpl, in
            // place of the interface name.
            assertEquals("orderCSVImpl", spring.lookup("crm_IOrderSV_query", null).beanKey);
        } finally {
            section.addAttribute("mode", null);
        }
        // The module-managed discover was built before the change, so it still keys by interface
        // name.
        assertEquals(IOrderSV.class.getName(), discover.lookup("crm_IOrderSV_query", null).beanKey);
    }
}
