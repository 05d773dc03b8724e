/*
 * Writes nodes into the shared ZooKeeper, then polls ServiceRouter and TenantConfigCatalog until
 * their watched catalogs reflect them. It covers service lookup by version, SLA level, the tenant
 * of a province, all hosts of a tenant, and a center's balance policy. Node names carry attributes
 * as a query string after a question mark, and each test uses centers of its own.
 */
package com.ai.aif.csf.servicerouter;

import static com.ai.aif.csf.CsfTestSupport.ROOT;
import static com.ai.aif.csf.CsfTestSupport.await;
import static com.ai.aif.csf.CsfTestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ai.aif.csf.CsfTestSupport;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.servicerouter.catelog.TenantConfigCatalog;
import com.ai.aif.csf.zookeeper.client.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lookups that read ZooKeeper through the catalogs: service info, SLA level, tenant of a
 * province, all hosts and balance policy.
 */
public class LookupTest {

    @BeforeClass
    public static void start() throws Exception {
        CsfTestSupport.start();
    }

    @Test
    public void serviceInfoByExactThenMajorVersion() throws Exception {
        put(ROOT + "sv/services/sv_Order_query?service_version=1.1", "");
        put(ROOT + "sv/services/sv_Order_query?service_version=1.2&degrade=Y", "");
        put(ROOT + "sv/services/sv_Order_query?service_version=2.0", "");
        // The services node's data is written after its children; changing it later to 2 shows
        // that a new value triggers a reload.
        put(ROOT + "sv/services", "1");
        await(() -> ServiceRouter.getServiceInfo("sv_Order_query", "1.2") != null);
        // An exact 1.2 match is found, along with its degrade attribute.
        assertEquals("Y", ServiceRouter.getServiceInfo("sv_Order_query", "1.2").getDegrade());
        assertEquals("1.1", ServiceRouter.getServiceInfo("sv_Order_query", "1.1").getVersion());
        // Major version 2 alone resolves to 2.0.
        assertEquals("2.0", ServiceRouter.getServiceInfo("sv_Order_query", "2").getVersion());
        try {
            // No 3.x exists, so a known code with an unmatched version throws
            // CLIENT_SERVICE_VERSION_ERROR, while an unknown code returns null.
            ServiceRouter.getServiceInfo("sv_Order_query", "3.0");
            fail();
        } catch (CsfException e) {
            assertEquals(CsfError.CLIENT_SERVICE_VERSION_ERROR, e.getError());
        }
        assertNull(ServiceRouter.getServiceInfo("sv_Unknown_call", "1.0"));

        // a service published in another center than its code names is still found
        put(ROOT + "sv-other/services/sv_Moved_call?service_version=1.0", "");
        put(ROOT + "sv-other/services", "1");
        await(() -> ServiceRouter.getServiceInfo("sv_Moved_call", "1.0") != null);

        // a new data value on the services node reloads them
        put(ROOT + "sv/services/sv_New_call?service_version=1.0", "");
        put(ROOT + "sv/services", "2");
        await(() -> "1.0".equals(ServiceRouter.getServiceInfo("sv_New_call", "1.0").getVersion()));
    }

    @Test
    public void slaLevelIsOneOnlyWithAnUseabilityRule() throws Exception {
        put(ROOT + "sla/policies/sla/s1?slaId=1&useability=99.9", "");
        put(ROOT + "sla-none/policies/sla/s1?slaId=2&qps=100", "");
        // Level 1 comes from the useability attribute; sla-none's policy has only qps.
        await(() -> ServiceRouter.getSlaLevel("sla") == 1);
        // Waits until sla-none is loaded, so its 0 below does not come merely from the center
        // being absent.
        await(() -> ServiceRouter.getCenter("sla-none") != null);
        assertEquals(0, ServiceRouter.getSlaLevel("sla-none"));
        assertEquals(0, ServiceRouter.getSlaLevel("sla-no-such-center"));
    }

    @Test
    public void tenantOfAProvince() throws Exception {
        // Node 571 has tenantcode zj; node 20 has only region, so no tenant is found for it.
        put("/busidomain/config/tenant/571?tenantcode=zj", "");
        put("/busidomain/config/tenant/20?region=gd", "");
        await(() -> "zj".equals(TenantConfigCatalog.getInstance().getTenant("571")));
        assertNull(TenantConfigCatalog.getInstance().getTenant("20"));
    }

    /**
     * A tenant of its own, so that no other test's hosts are in the list.
     */
    @Test
    public void allHostsOfTheTenant() throws Exception {
        // Centers fa and fb have hosts in normal and gray groups; fc has only services, so it adds
        // no host.
        put("/busidomain/csf/fa/fa/clusters/fa-c1/normal/10.9.0.1:9000?serverName=fa", "");
        put("/busidomain/csf/fa/fa/clusters/fa-c1/gray/10.9.0.2:9000?serverName=fa", "");
        put("/busidomain/csf/fa/fb/clusters/fb-c1/normal/10.9.0.3:9000?serverName=fb", "");
        put("/busidomain/csf/fa/fc/services/fc_Order_query?service_version=1.0", "");
        List<String> hosts = new ArrayList<String>();
        // The tenant comes from the csf.tenant property while the list is fetched; finally clears
        // it so it does not reach later tests.
        System.setProperty("csf.tenant", "fa");
        try {
            for (URL url : new ServiceRouter().fetchAllCenterHosts()) {
                hosts.add(url.toFullString());
            }
        } finally {
            System.clearProperty("csf.tenant");
        }
        // Sorted because the test does not rely on the fetch order; hosts of both groups and both
        // centers appear.
        Collections.sort(hosts);
        assertEquals(Arrays.asList("10.9.0.1:9000?serverName=fa", "10.9.0.2:9000?serverName=fa",
                "10.9.0.3:9000?serverName=fb"), hosts);
    }

    @Test
    public void balancePolicyOfACenter() throws Exception {
        // balance_policy sets the policy that getLbs returns for the center name bls.
        put(ROOT + "bls/policies/bls/b1?balance_policy=ROUND&blance_detail=w1&status=1", "");
        await(() -> "ROUND".equals(
                ServiceRouter.getCenter("bls").getPoliciesCatalog().getLbsPolicy().getLbs("bls").getBlsPolicy()));
    }
}
