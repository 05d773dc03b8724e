/*
 * Walks the current tenant's ZooKeeper tree four levels deep (centers, clusters, groups, hosts)
 * using the shared client from ServiceRouter. Each host node name is parsed as a URL.
 */
package com.ai.aif.csf.servicerouter.monitor.fetcher;

import com.ai.aif.csf.common.utils.TenantUtil;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.zookeeper.client.URL;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从zookeeper读取当前租户下所有已注册的主机
 */
public class ServerNodeInfoFetcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerNodeInfoFetcher.class);

    /**
     * 当前租户各中心、各集群、各分组下注册的主机；读取失败时记录日志并返回已读到的主机
     */
    public static List<URL> fetchAllCenterHosts() {
        List<URL> hosts = new ArrayList<URL>();
        ZkClient client = ServiceRouter.getClient();
        // The root path and the tenant are joined with no separator between them.
        String tenantPath = RouterEnvConfig.getZkRootPath() + TenantUtil.getTenant();
        try {
            // The no-watcher getChildren returns an empty list for a missing node, so an absent
            // level adds nothing.
            for (String center : client.getChildren(tenantPath)) {
                String clustersPath = tenantPath + "/" + center + RouterEnvConfig.getZkClusterNodePath();
                for (String cluster : client.getChildren(clustersPath)) {
                    for (String group : client.getChildren(clustersPath + "/" + cluster)) {
                        for (String host : client.getChildren(clustersPath + "/" + cluster + "/" + group)) {
                            hosts.add(URL.valueOf(host));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including URL.valueOf rejecting a node name, ends the walk; hosts
            // collected before it are still returned.
            LOGGER.error("读取租户" + TenantUtil.getTenant() + "的主机列表失败", e);
        }
        return hosts;
    }
}
