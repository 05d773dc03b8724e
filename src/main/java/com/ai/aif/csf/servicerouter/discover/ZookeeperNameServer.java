/*
 * Resolves which host URLs a call to a tenant's center should reach, reading the routing catalogs
 * under TenantCatalog and falling back to configuration when they give nothing. getHostList
 * narrows the candidate clusters through a fixed chain: service routes, near clusters, the
 * center's config clients, CfgRouter, and then the CfgClientControl default. It picks one cluster
 * with the shared WEIGHT_LBS and lists hosts from the group that the route catalog chooses. The
 * static getCenter methods are the common way into the catalog and default an empty tenant to the
 * current one. getSlaLevel reports 1 or 0 depending on whether a usable SLA rule exists.
 */
package com.ai.aif.csf.servicerouter.discover;

import com.ai.aif.csf.api.client.service.info.fetcher.ClientServiceInfoBean;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.common.utils.TenantUtil;
import com.ai.aif.csf.config.client.control.CfgClientControl;
import com.ai.aif.csf.config.client.router.CfgRouter;
import com.ai.aif.csf.config.common.named.CfgNameServerZK;
import com.ai.aif.csf.configure.annotation.XDescription;
import com.ai.aif.csf.configure.annotation.XModuleConfig;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.TenantCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.CenterCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.clusters.cluster.ClusterCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.config.clients.ClientsOfConfigCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.sla.SlaPoliciesCatalog;
import com.ai.aif.csf.servicerouter.common.CsfSrvSlaRule;
import com.ai.aif.csf.servicerouter.common.NameServer;
import com.ai.aif.csf.servicerouter.common.RouterInfo;
import com.ai.aif.csf.servicerouter.lbs.WeightRouterLBS;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.URL;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XModuleConfig(ZkNameServerAutoConfig.class)
@XDescription("zookeeper注册中心")
public class ZookeeperNameServer implements NameServer {

    private static transient Log LOGGER = LogFactory.getLog(ZookeeperNameServer.class);

    private CfgNameServerZK cfg;

    /**
     * Static, so one balancer is shared by every instance and every getHostList call.
     */
    private final static WeightRouterLBS<String> WEIGHT_LBS = new WeightRouterLBS<String>();

    /**
     * Keeps the settings that ZkNameServerAutoConfig passes in.
     */
    public ZookeeperNameServer(CfgNameServerZK cfg) {
        this.cfg = cfg;

    }

    public boolean isSimple() {
        return false;
    }

    /**
     * Start-up only calls ServiceRouter.getClient() and discards the result.
     */
    public void doStart() throws Exception {
        ServiceRouter.getClient();
    }

    @Override
    public List<URL> getHostList(String tenant, String centerCode,
                                 boolean isCrossCenter, RouterInfo routerInfo) throws CsfException {
        // A null center stops routing at once. The error reports TenantUtil's current tenant, not
        // the tenant argument.
        CenterCatalog center = getCenter(tenant, centerCode);
        if (center == null) {
            throw new CsfException(CsfError.NO_USABLE_TENANT_CLUSTER_ADDRESSES,
                    new Object[]{TenantUtil.getTenant(), centerCode});
        }

        // Both candidate lists come from the center's catalogs: the user route rules matched
        // against routerInfo, and the near-cluster names.
        List<String> serviceRouteList = center.getPoliciesCatalog()
                .getRouteCatalog().routeCluster(routerInfo);
        List<String> nearClusterNames = center.getClustersCatalog()
                .getNearClusterNames();
        ClusterCatalog cluster = null;
        String clusterName = null;
        // 当用户设置过路由之后都是按用户路由规则进行分发
        if (serviceRouteList != null && !serviceRouteList.isEmpty()) {
            LOGGER.info("发现服务路由集群，优先使用服务路由:" + serviceRouteList);
            // Service routes win over nearness, but when the two lists overlap only the shared
            // names are kept. For example, routes [A, B] with near [B, C] leave [B], while routes
            // [A] with near [C] stay [A]. retainAll changes the list returned by routeCluster in
            // place.
            if (RouterUtils.hasSameValue(nearClusterNames, serviceRouteList)) {
                serviceRouteList.retainAll(nearClusterNames);
            }
        } else if (nearClusterNames != null && !nearClusterNames.isEmpty()) {
            LOGGER.info("使用就近路由:" + nearClusterNames);
            serviceRouteList = nearClusterNames;
        }
        // 如果服务路由没有设置，就取默认的config client路由
        if (serviceRouteList == null || serviceRouteList.isEmpty()) {
            ClientsOfConfigCatalog configClients = center.getConfigCatalog()
                    .getClients();
            serviceRouteList= configClients.getClusterName(centerCode);
        }
        // 如果仍未获取到集群，则从配置文件中进行获取
        if (serviceRouteList == null || serviceRouteList.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("从服务路由器没有获取到目标中心"
                        + center
                        + "的可访问集群,将从配置文件获取");
            }
            CfgRouter router = XConfig.get(CfgRouter.class);
            serviceRouteList = router.findParent("id", ServerNameUtils.getServerName(), centerCode);
        }

        // This is the only point where one cluster is chosen: WEIGHT_LBS picks a single name from
        // whichever list survived the chain above.
        if (serviceRouteList != null && !serviceRouteList.isEmpty()) {
            clusterName = WEIGHT_LBS.loadBalance(serviceRouteList);
        } else {
            // When every source is empty, the cluster named in CfgClientControl is used as it is,
            // without load balancing.
            CfgClientControl router = XConfig.get(CfgClientControl.class);
            clusterName = router.getCluster();
            LOGGER.info("使用默认路由:" + clusterName);

        }
        // If clusterName matches no known cluster, getCluster throws CLUSTER_NOT_EXIST.
        cluster = center.getClustersCatalog().getCluster(clusterName);
        // The group is resolved apart from the cluster, from the same routerInfo, and together
        // with isCrossCenter it selects which group of the cluster supplies the hosts.
        String group = center.getPoliciesCatalog().getRouteCatalog().routeGroup(routerInfo);
        LOGGER.info("灰度分组:" + group);

        // Hosts are copied into a new ArrayList, so the caller can change the returned list
        // without touching the one that list() returned.
        List<URL> hostList = new ArrayList<URL>();
        hostList.addAll(cluster.choseGroup(isCrossCenter, group).list(routerInfo));
        return hostList;

    }

    /**
     * Shortcut that resolves the center for TenantUtil's current tenant.
     */
    public static CenterCatalog getCenter(String centerCode)
            throws CsfException {
        return getCenter(TenantUtil.getTenant(), centerCode);
    }

    public static CenterCatalog getCenter(String tenant, String centerCode)
            throws CsfException {
        // A null or empty tenant falls back to TenantUtil's current one, so callers may pass "" or
        // null.
        if (StringUtils.isEmpty(tenant)) {
            tenant = TenantUtil.getTenant();
        }
        return TenantCatalog.getInstance().getCenter(tenant, centerCode);
    }

    @Override
    public int getSlaLevel(String centerCode) {
        int level = 0;
        try {
            CenterCatalog center = getCenter(TenantUtil.getTenant(), centerCode);
            if (center == null) {
                throw new CsfException(CsfError.NO_USABLE_TENANT_CLUSTER_ADDRESSES,
                        new Object[]{TenantUtil.getTenant(), centerCode});
            }
            SlaPoliciesCatalog slaCatalog = center.getPoliciesCatalog().getSlaCatolog();
            CsfSrvSlaRule slaRule = slaCatalog.getSla(centerCode);
            // 配置了可用性规则时启用SLA
            if (slaRule != null && !StringUtils.isEmpty(slaRule.getUseablity())) {
                level = 1;
            }
        } catch (Exception e) {
            LOGGER.error("获取sla信息失败！", e);
        }

        return level;
    }

    /**
     * Both status hooks do nothing in this name server.
     */
    public void setInstanceStatusUp() {
    }

    public void setInstanceStatusStart() {
    }

    /**
     * Always returns null, whatever service code and version are passed.
     */
    public ClientServiceInfoBean getServiceInfo(String serviceCode, String serviceVersion) {
        return null;
    }

}
