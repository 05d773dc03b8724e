/*
 * Drives ServiceRouter.getHostList against the shared ZooKeeper: it writes host nodes under
 * center/clusters/cluster/group and route rules under center/policies/route, then polls until the
 * router's watched view returns the expected hosts. Tests cover host changes, route rules on
 * business, system and process parameters, near-segment and client cluster choice, weighted
 * picking past the int limit of the shared counter, gray and cross groups, big-district mode, and
 * the errors for an unknown tenant, center or cluster and for two ordinary groups. Each test uses
 * centers of its own, so nodes one writes cannot change another's result.
 */
package com.ai.aif.csf.servicerouter;

import static com.ai.aif.csf.CsfTestSupport.ROOT;
import static com.ai.aif.csf.CsfTestSupport.await;
import static com.ai.aif.csf.CsfTestSupport.delete;
import static com.ai.aif.csf.CsfTestSupport.put;
import static org.junit.Assert.assertEquals;

import com.ai.aif.csf.CsfTestSupport;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.servicerouter.common.RouterInfo;
import com.ai.aif.csf.servicerouter.discover.ZookeeperNameServer;
import com.ai.aif.csf.servicerouter.lbs.WeightRouterLBS;
import com.ai.aif.csf.zookeeper.client.URL;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ServiceRouter.getHostList against a real ZooKeeper: each test has centers of its own.
 */
public class ServiceRouterTest {

    @BeforeClass
    public static void start() throws Exception {
        CsfTestSupport.start();
    }

    private static void host(String center, String cluster, String group, String host) throws Exception {
        put(ROOT + center + "/clusters/" + cluster + "/" + group + "/" + host, "");
    }

    /**
     * The node name holds the rule id followed by its attributes as a query string.
     */
    private static void rule(String center, String rule) throws Exception {
        put(ROOT + center + "/policies/route/" + rule, "");
    }

    private static RouterInfo info(String center) {
        RouterInfo info = new RouterInfo();
        info.setCentercode(center);
        // The service code is center + "_Order_query"; route rules match this through srvCode.
        info.setServicecode(center + "_Order_query");
        return info;
    }

    /**
     * Reduces the URLs to sorted ip:port strings so that comparisons do not depend on the returned
     * order; the tenant is always default.
     */
    private static List<String> hosts(String center, boolean cross, RouterInfo info) throws CsfException {
        List<String> hosts = new ArrayList<String>();
        for (URL url : ServiceRouter.getHostList("default", center, cross, info)) {
            hosts.add(url.getIp() + ":" + url.getPort());
        }
        Collections.sort(hosts);
        return hosts;
    }

    private static void awaitHosts(String center, RouterInfo info, String... expected) throws Exception {
        // Polls without the cross flag until the sorted list equals the expected hosts exactly.
        await(() -> hosts(center, false, info).equals(Arrays.asList(expected)));
    }

    /**
     * Met only when getHostList throws the given error; a success or any other error keeps
     * polling.
     */
    private static void awaitError(CsfError error, String tenant, String center) throws Exception {
        await(() -> {
            try {
                ServiceRouter.getHostList(tenant, center, false, info(center));
                return false;
            } catch (CsfException e) {
                return e.getError() == error;
            }
        });
    }

    @Test
    public void hostListOfTheClusterGroupFollowsZooKeeper() throws Exception {
        // With no rules or client settings, the request gets the hosts of dflt/normal.
        host("rt-job", "dflt", "normal", "10.0.0.1:8001?protocol=socket");
        awaitHosts("rt-job", info("rt-job"), "10.0.0.1:8001");

        host("rt-job", "dflt", "normal", "10.0.0.2:8002?protocol=socket");
        awaitHosts("rt-job", info("rt-job"), "10.0.0.1:8001", "10.0.0.2:8002");

        // Deleting the node drops the host once the watch fires.
        delete(ROOT + "rt-job/clusters/dflt/normal/10.0.0.1:8001?protocol=socket");
        awaitHosts("rt-job", info("rt-job"), "10.0.0.2:8002");
    }

    @Test
    public void routeRulesPickTheCluster() throws Exception {
        for (int i = 1; i <= 3; i++) {
            host("rt-rule", "rt-rule-c" + i, "normal", "10.0.1." + i + ":9000");
        }
        // dflt is what the vip request gets while no rule exists.
        host("rt-rule", "dflt", "normal", "10.0.1.9:9000");
        RouterInfo vip = info("rt-rule");
        vip.getBusiMap().put("ORDER_TYPE", "vip");
        awaitHosts("rt-rule", vip, "10.0.1.9:9000");

        // a rule with neither a service code nor a center code is skipped; the others still apply
        rule("rt-rule", "r0?paramType=B&paramKey=ORDER_TYPE&paramValue=vip&destCluster=dflt");
        // a business parameter, exact value, rule of the service code
        rule("rt-rule", "r1?paramType=B&paramKey=ORDER_TYPE&paramValue=vip&destCluster=rt-rule-c1"
                + "&srvCode=rt-rule_Order_query");
        // REGION_ID falls back to the request's region, wildcard value, rule of the center code
        rule("rt-rule", "r2?paramType=B&paramKey=REGION_ID&paramValue=57*&destCluster=rt-rule-c2"
                + "&mServiceCode=csf_rt-rule");
        // a system parameter
        rule("rt-rule", "r3?paramType=S&paramKey=CHANNEL&paramValue=app&destCluster=rt-rule-c3"
                + "&srvCode=rt-rule_Order_query");
        RouterInfo channel = info("rt-rule");
        channel.getSysMap().put("CHANNEL", "app");
        // Awaits the effect of the last rule written before asserting the earlier ones directly.
        awaitHosts("rt-rule", channel, "10.0.1.3:9000");

        // vip matches both r0 and r1; r0 has neither srvCode nor mServiceCode and is skipped, so
        // r1 sends the request to c1.
        assertEquals(Collections.singletonList("10.0.1.1:9000"), hosts("rt-rule", false, vip));
        RouterInfo region = info("rt-rule");
        // With no REGION_ID in the business map, region 571 is tested against 57* and matches r2.
        region.setRegionId("571");
        assertEquals(Collections.singletonList("10.0.1.2:9000"), hosts("rt-rule", false, region));
        RouterInfo other = info("rt-rule");
        other.getBusiMap().put("ORDER_TYPE", "plain");
        // A value that no rule matches falls back to dflt.
        assertEquals(Collections.singletonList("10.0.1.9:9000"), hosts("rt-rule", false, other));
    }

    @Test
    public void clientRulesMatchThisProcess() throws Exception {
        host("rt-d", "rt-d-c1", "normal", "10.0.2.1:9000");
        host("rt-d", "dflt", "normal", "10.0.2.9:9000");
        // A type D rule tests a property of this process; the test expects the client name to fit
        // app-te*, so cluster c1 is picked.
        rule("rt-d", "d1?paramType=D&paramKey=csf.client.name&paramValue=app-te*&destCluster=rt-d-c1");
        awaitHosts("rt-d", info("rt-d"), "10.0.2.1:9000");

        // Set before the rules are written, so it is in place whenever the router evaluates them.
        System.setProperty("rt.test.side", "blue");
        try {
            host("rt-d2", "rt-d2-c1", "normal", "10.0.3.1:9000");
            host("rt-d2", "dflt", "normal", "10.0.3.9:9000");
            // rules on a property this process does not set match nothing and stop no other rule
            for (int i = 0; i < 5; i++) {
                rule("rt-d2", "u" + i + "?paramType=D&paramKey=rt.test.unset&paramValue=x*&destCluster=dflt");
            }
            rule("rt-d2", "d1?paramType=D&paramKey=rt.test.side&paramValue=blue&destCluster=rt-d2-c1");
            // d2 names another client and does not match, so d1 alone decides.
            rule("rt-d2", "d2?paramType=D&paramKey=csf.client.name&paramValue=other-app&destCluster=dflt");
            awaitHosts("rt-d2", info("rt-d2"), "10.0.3.1:9000");
        } finally {
            System.clearProperty("rt.test.side");
        }
    }

    @Test
    public void withoutRulesNearClustersThenClientSettingsPickTheCluster() throws Exception {
        // This process is marked seg-b, so the cluster whose host has networkSegment=seg-b wins
        // over the client setting that names c1.
        System.setProperty("network.segment.mark", "seg-b");
        try {
            host("rt-near", "rt-near-c1", "normal", "10.0.4.1:9000?networkSegment=seg-a");
            host("rt-near", "rt-near-c2", "normal", "10.0.4.2:9000?networkSegment=seg-b");
            put(ROOT + "rt-near/policies/clients/app-test?appcluster=rt-near-c1", "");
            awaitHosts("rt-near", info("rt-near"), "10.0.4.2:9000");

            // With the near cluster gone, the client setting for app-test picks c1.
            delete(ROOT + "rt-near/clusters/rt-near-c2");
            awaitHosts("rt-near", info("rt-near"), "10.0.4.1:9000");
        } finally {
            System.clearProperty("network.segment.mark");
        }

        // csf.xml's client router for this server name: rt-cfg-c1=1, rt-cfg-c2=4, weighted round
        // robin, so ten picks hold c1 twice
        host("rt-cfg", "rt-cfg-c1", "normal", "10.0.5.1:9000");
        host("rt-cfg", "rt-cfg-c2", "normal", "10.0.5.2:9000");
        // Each call yields one host, chosen by weight between the two clusters.
        await(() -> hosts("rt-cfg", false, info("rt-cfg")).size() == 1);
        // as in a long run, the shared counter passes the largest int during these picks
        Field lbs = ZookeeperNameServer.class.getDeclaredField("WEIGHT_LBS");
        lbs.setAccessible(true);
        // Reflection reaches the static WeightRouterLBS counter and sets it to Integer.MAX_VALUE -
        // 1, so within the next picks it moves past the largest int.
        Field counter = WeightRouterLBS.class.getDeclaredField("currentIndex");
        counter.setAccessible(true);
        ((AtomicInteger) counter.get(lbs.get(null))).set(Integer.MAX_VALUE - 1);
        List<String> picked = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            picked.addAll(hosts("rt-cfg", false, info("rt-cfg")));
        }
        // Weights 1 and 4 over ten picks must give 2 and 8, even after the counter has wrapped.
        assertEquals(2, Collections.frequency(picked, "10.0.5.1:9000"));
        assertEquals(8, Collections.frequency(picked, "10.0.5.2:9000"));
    }

    @Test
    public void grayAndCrossCenterGroups() throws Exception {
        // The data of a cluster node marks it: dflt is cross and rt-grp-c2 is non-cross.
        put(ROOT + "rt-grp/clusters/dflt", "cross");
        host("rt-grp", "dflt", "normal", "10.0.6.1:9000");
        host("rt-grp", "dflt", "gray", "10.0.6.2:9000");
        host("rt-grp", "dflt", "cross", "10.0.6.3:9000");
        put(ROOT + "rt-grp/clusters/rt-grp-c2", "non-cross");
        host("rt-grp", "rt-grp-c2", "normal", "10.0.6.4:9000");
        host("rt-grp", "rt-grp-c2", "cross", "10.0.6.5:9000");
        // With routeSence 4 and no destCluster, USER=tester is sent to the gray host of the
        // service's cluster.
        rule("rt-grp", "g4?routeSence=4&paramType=B&paramKey=USER&paramValue=tester&srvCode=rt-grp_Order_query");
        // With routeSence 0 on the center code, TAG=beta maps to dflt's gray group.
        rule("rt-grp", "g0?routeSence=0&paramType=S&paramKey=TAG&paramValue=beta&destCluster=dflt"
                + "&mServiceCode=csf_rt-grp");
        rule("rt-grp", "c2?paramType=B&paramKey=PICK&paramValue=c2&destCluster=rt-grp-c2&mServiceCode=csf_rt-grp");
        RouterInfo nonCross = info("rt-grp");
        nonCross.getBusiMap().put("PICK", "c2");
        // Cross is asked for, but c2 is non-cross, so its normal host is returned.
        await(() -> hosts("rt-grp", true, nonCross).equals(Collections.singletonList("10.0.6.4:9000")));

        RouterInfo tester = info("rt-grp");
        tester.getBusiMap().put("USER", "tester");
        assertEquals(Collections.singletonList("10.0.6.2:9000"), hosts("rt-grp", false, tester));

        // a center-code gray rule serves a service without gray rules of its own
        RouterInfo beta = info("rt-grp");
        beta.setServicecode("rt-grp_Other_call");
        beta.getSysMap().put("TAG", "beta");
        assertEquals(Collections.singletonList("10.0.6.2:9000"), hosts("rt-grp", false, beta));
        // No matching rule: a non-cross request gets dflt's normal host, and a cross request gets
        // its cross host.
        assertEquals(Collections.singletonList("10.0.6.1:9000"), hosts("rt-grp", false, info("rt-grp")));
        assertEquals(Collections.singletonList("10.0.6.3:9000"), hosts("rt-grp", true, info("rt-grp")));
    }

    @Test
    public void bigDistrictModePicksTheRegionsDistrict() throws Exception {
        // Hosts carry a bigdistrict attribute; the test expects region 571 to select east and
        // region 20 to select west.
        host("rt-bd", "dflt", "normal", "10.0.7.1:9000?bigdistrict=east");
        host("rt-bd", "dflt", "normal", "10.0.7.2:9000?bigdistrict=west");
        RouterInfo east = info("rt-bd");
        east.setRegionId("571");
        awaitHosts("rt-bd", east, "10.0.7.1:9000");
        RouterInfo west = info("rt-bd");
        west.setRegionId("20");
        assertEquals(Collections.singletonList("10.0.7.2:9000"), hosts("rt-bd", false, west));
    }

    @Test
    public void unknownTenantCenterClusterAndTwoOrdinaryGroupsFail() throws Exception {
        // An unknown tenant fails before any center is read.
        awaitError(CsfError.CSF_MODULE_NO_TENANT_ERROR, "no-such-tenant", "rt-err");
        awaitError(CsfError.NO_USABLE_TENANT_CLUSTER_ADDRESSES, "default", "rt-no-such-center");
        // Only cluster other exists, so the dflt cluster is missing and CLUSTER_NOT_EXIST follows.
        host("rt-err", "other", "normal", "10.0.8.1:9000");
        awaitError(CsfError.CLUSTER_NOT_EXIST, "default", "rt-err");
        host("rt-err2", "dflt", "normal", "10.0.8.2:9000");
        // A second ordinary group, extra, beside normal makes INVALID_GROUP_NUM.
        host("rt-err2", "dflt", "extra", "10.0.8.3:9000");
        awaitError(CsfError.INVALID_GROUP_NUM, "default", "rt-err2");
    }
}
