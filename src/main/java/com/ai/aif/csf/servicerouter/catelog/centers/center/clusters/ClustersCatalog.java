/*
 * Follows the cluster nodes of one center as ClusterCatalog instances and tracks which clusters
 * report a server network segment. getCluster and getNearClusterNames call start before they read,
 * and initOnce starts the ChildrenChangedEngine whose callback runs refreshChildren. Each refresh
 * diffs the cached cluster names against the new children. An added cluster is built, noted in
 * nearClusterNames if its segment is non-empty, and cached. A removed cluster is dropped from both
 * and closed.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.clusters;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.clusters.cluster.ClusterCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.lbs.RandomLBS;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClustersCatalog extends AbsCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClustersCatalog.class);

    private final ChildrenChangedEngine childrenChangedEngine;

    private static final RandomLBS<String> RANDOM_LBS = new RandomLBS<>();

    /**
     * Passed to every ClusterCatalog this catalog creates.
     */
    private String centerCode;

    private final ConcurrentHashMap<String, ClusterCatalog> clusterCaches = new ConcurrentHashMap<>();
    /**
     * refreshChildren changes the list inside this reference in place and never replaces it.
     * getNearClusterNames returns that same list, so a caller's copy reflects later adds and
     * removes.
     */
    private final AtomicReference<List<String>> nearClusterNames = new AtomicReference<List<String>>(new ArrayList());
    public List<String> getNearClusterNames() {
        start();
        return nearClusterNames.get();
    }

    public ClustersCatalog(String centerCode, String tenant) {
        // Path example: root + tenant + "/" + centerCode, followed by the configured cluster node
        // path. Each cluster's own path is this path plus "/" plus its name.
        super(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + RouterEnvConfig.getZkClusterNodePath());
        this.centerCode = centerCode;
        childrenChangedEngine = new ChildrenChangedEngine(path, ServiceRouter.getClient(), new ChildrenChangedEngine.IChildrenRefresher() {
            @Override
            public void refresh(String path, List<String> newChildrenList, boolean isInit) {
                refreshChildren(newChildrenList);
            }
        });
    }

    @Override
    protected void initOnce() {
        childrenChangedEngine.start();
    }

    private void refreshChildren(List<String> newList) {
        // Refreshes after close are ignored, because each new ClusterCatalog starts its own
        // engines in its constructor.
        if (state.get() == State.CLOSED) {
            return;
        }

        Set<String> oldClusters = clusterCaches.keySet();
        RouterUtils.Diffs diff = RouterUtils.diff(oldClusters, newList);

        if (diff.shouldLog()) {
            LOGGER.info(logPrefix + "本次刷新新增集群:" + diff.toAdd + ",删除集群:" + diff.toRemove);
        }

        for (Object add : diff.toAdd) {
            String newCluster = (String) add;
            // The cluster is built before the putIfAbsent check. Its constructor calls start, so
            // the segment can be read on the next line.
            final ClusterCatalog cluster = new ClusterCatalog(centerCode, path, newCluster);


            // The new cluster has loaded its groups, so its segment is known here.
            if (!StringUtils.isEmpty(cluster.getServerNetworkSegment())
                    && nearClusterNames != null
                    && !nearClusterNames.get().contains(newCluster)
            ) {
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("发现同网段集群："+newCluster);
                }
                // The contains test keeps each cluster name in the list at most once.
                nearClusterNames.get().add(newCluster);
            }
            //兼容处理，如果已经存在该缓存，则添加不成功。
            final ClusterCatalog rtn = clusterCaches.putIfAbsent(newCluster, cluster);
            if (rtn != null) {
                LOGGER.info(logPrefix + "增加集群" + newCluster + "的缓存的时候，发现已经存在该缓存");
            }
        }

        for (Object remove : diff.toRemove) {
            String oldCluster = (String) remove;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(logPrefix + "移除集群目录:" + oldCluster);
            }
            // The cluster is taken out of the map first. Its own segment then decides whether its
            // name is also dropped from nearClusterNames.
            final ClusterCatalog removed = clusterCaches.remove(oldCluster);

            if (!StringUtils.isEmpty(removed.getServerNetworkSegment())
                    && nearClusterNames != null
                    && nearClusterNames.get().contains(oldCluster)
            ) {
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("移除同网段集群："+oldCluster);
                }
                // oldCluster is a String, so this call uses remove(Object) and deletes the first
                // matching name.
                nearClusterNames.get().remove(oldCluster);
            }

            try {
                // A failed close is logged and the loop continues with the next removed cluster.
                removed.close();
            } catch (IOException e) {
                LOGGER.error(logPrefix + "关闭集群:" + oldCluster + "目录失败", e);
            }
        }
    }

    @Override
    protected void closeOnce() throws IOException {
        childrenChangedEngine.close();
        // Only the engine and the cache are handled here. nearClusterNames is left as it is.
        RouterUtils.clearCloseableMap(clusterCaches);
    }

    public ClusterCatalog getCluster(String clusterName) throws CsfException {
        // Unlike CentersCatalog.getCenter, an unknown name throws CLUSTER_NOT_EXIST carrying the
        // name instead of returning null.
        start();
        final ClusterCatalog cluster = clusterCaches.get(clusterName);
        if (cluster == null) {
            throw new CsfException(CsfError.CLUSTER_NOT_EXIST, new Object[]{clusterName});
        }
        return cluster;
    }

}
