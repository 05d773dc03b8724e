/*
 * Tests AnnotationInvokerDiscover built from the configured annotation settings: the default scan
 * finds the annotated test classes plus the process services, codes come from the scan helper or
 * from @Service, and an unknown code throws. Another test adds a Control element with a scanHelper
 * attribute to the live configuration and clears the cached scan-helper singleton through
 * reflection, so that each helper name is read afresh. Its finally block puts both back.
 */
package com.ai.aif.csf.module.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.aif.csf.CsfTestSupport;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.discover.CfgAnnotationDiscover;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.discover.annotation.NoteCSV;
import com.ai.aif.csf.module.discover.annotation.PayCSV;
import com.ai.aif.csf.module.discover.extend.ScanHelperExtend;
import com.ai.aif.csf.module.extend.ScanHelperAdapter;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The annotation scan, made as its auto-config makes it.
 */
public class AnnotationInvokerDiscoverTest {

    /**
     * A scan helper of the tests' own, named in Csf.Server.Control scanHelper.
     */
    public static class NoteOnly implements ScanHelperExtend {

        /**
         * Offers only NoteCSV to the scan, so PayCSV and its two codes drop out.
         */
        @Override
        public List<Class<?>> scanAll() {
            return Collections.<Class<?>>singletonList(NoteCSV.class);
        }

        /**
         * Code is "note_" plus the method name: NoteCSV.note gives note_note in place of
         * crm_NoteCSV_note.
         */
        @Override
        public String buildCode(ServiceInvokeInfo invokeInfo) {
            return "note_" + invokeInfo.method.getName();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        CsfTestSupport.start();
    }

    /**
     * Builds and starts a fresh discover on each call, so it reads the configuration as it stands
     * at that moment.
     */
    private static InvokerDiscoverApi startModule() throws Exception {
        AnnotationInvokerDiscover discover = new AnnotationInvokerDiscover(XConfig.get(CfgAnnotationDiscover.class));
        discover.doStart();
        return discover;
    }

    private static Set<String> set(String... codes) {
        return new HashSet<>(Arrays.asList(codes));
    }

    @Test
    public void doStartDiscoversAnnotatedServices() throws Exception {
        InvokerDiscoverApi discover = startModule();
        // pay_IPaySV_pay takes the center_Interface_method form with center pay from @Center on
        // IPaySV; PAY_refund comes from @Service; crm_order is the process service present in each
        // set this class checks.
        ServiceInvokeInfo pay = discover.lookup("pay_IPaySV_pay", "1.0");
        assertEquals(PayCSV.class, pay.implClass);
        assertEquals("pay", pay.centerCode);
        assertEquals("account", pay.inParamMetaDatas[0].paramKey);
        assertEquals("cents", pay.inParamMetaDatas[1].paramKey);
        assertEquals(set("pay_IPaySV_pay", "PAY_refund", "crm_NoteCSV_note", "crm_order"),
                discover.lookupAll().keySet());
    }

    @Test
    public void classWithoutInterfaceAndUnknownCode() throws Exception {
        InvokerDiscoverApi discover = startModule();
        ServiceInvokeInfo note = discover.lookup("crm_NoteCSV_note", null);
        // NoteCSV has no interface, so interfaceClass is null and the bean key is the class name;
        // its center crm comes from the configuration.
        assertNull(note.interfaceClass);
        assertEquals("crm", note.centerCode);
        assertEquals(NoteCSV.class.getName(), note.beanKey);
        // An unknown code throws SERVER_SERVICE_BASEINFO_EMPTY instead of returning null.
        CsfException e = assertThrows(CsfException.class, () -> discover.lookup("pay_IPaySV_none", "1.0"));
        assertEquals(CsfError.SERVER_SERVICE_BASEINFO_EMPTY, e.getError());
    }

    @Test
    public void scanHelperNamedInCsfXml() throws Exception {
        Element server = XConfig.element("Csf.Server");
        Element control = server.addElement("Control");
        // INSTANCE holds the cached helper; the saved value goes back in finally so later tests
        // see the helper they had before.
        Field instance = ScanHelperAdapter.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        Object saved = instance.get(null);
        try {
            use(control, instance, NoteOnly.class.getName());
            assertEquals(set("note_note", "crm_order"), startModule().lookupAll().keySet());

            // String does not implement ScanHelperExtend, so getInstance fails with
            // CLASS_NOT_IMPL_INTERFACE and a message that names that interface.
            use(control, instance, "java.lang.String");
            CsfException e = assertThrows(CsfException.class, ScanHelperAdapter::getInstance);
            assertEquals(CsfError.CLASS_NOT_IMPL_INTERFACE, e.getError());
            assertTrue(e.getMessage(), e.getMessage().contains(ScanHelperExtend.class.getName()));
            // the failed scan leaves the process services
            assertEquals(set("crm_order"), startModule().lookupAll().keySet());

            // A class name that cannot be loaded fails with CLASS_NOT_FOUND.
            use(control, instance, "no.such.ScanHelper");
            e = assertThrows(CsfException.class, ScanHelperAdapter::getInstance);
            assertEquals(CsfError.CLASS_NOT_FOUND, e.getError());
        } finally {
            // Removes the Control element added above, taking its scanHelper attribute with it.
            server.remove(control);
            instance.set(null, saved);
        }
    }

    /**
     * Overwrites the attribute on each call and clears INSTANCE so the next getInstance reads the
     * new name.
     */
    private static void use(Element control, Field instance, String scanHelper) throws Exception {
        control.addAttribute("scanHelper", scanHelper);
        instance.set(null, null);
    }
}
