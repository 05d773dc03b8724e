/*
 * Follows one cluster node: the node's data holds a cross-center flag and its children are group
 * nodes, each cached as a GroupCatalog. A DataChangedEngine updates clusterFlag through
 * refreshClusterFlag, and a ChildrenChangedEngine diffs the groups through refreshChildren.
 * initOnce starts both engines and the constructor calls start itself. choseGroup uses the flag
 * and the cached group names to pick the gray group, the cross group or the one remaining ordinary
 * group.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.clusters.cluster;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.clusters.cluster.group.GroupCatalog;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;
import com.ai.aif.csf.zookeeper.client.changer.engine.DataChangedEngine;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterCatalog extends AbsCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterCatalog.class);

    private final String clusterName;

    private final DataChangedEngine dataChangedEngine;
    private final ChildrenChangedEngine childrenChangedEngine;

    /**
     * ClustersCatalog reads this right after construction to decide whether the cluster joins its
     * near list. Within this class it changes only through the setter.
     */
    private String serverNetworkSegment;

    public String getServerNetworkSegment() {
        return serverNetworkSegment;
    }

    public void setServerNetworkSegment(String serverNetworkSegment) {
        this.serverNetworkSegment = serverNetworkSegment;
    }

    private final ConcurrentHashMap<String, GroupCatalog> groupCaches = new ConcurrentHashMap<>();

    public String getClusterName() {
        return clusterName;
    }

    /**
     * Starts as "" so choseGroup has a non-null value to compare before the first data callback.
     * Only the exact value "cross" enables cross-center routing.
     */
    private final AtomicReference<String> clusterFlag = new AtomicReference<String>("");


    public ClusterCatalog(String centerCode, String parentPath, String clusterName) {
        // The cluster sits directly under its parent: parentPath + "/" + clusterName.
        super(centerCode, parentPath + "/" + clusterName);
        this.clusterName = clusterName;

        dataChangedEngine = new DataChangedEngine(path, ServiceRouter.getClient(), new DataChangedEngine.IDataRefresher() {
            @Override
            public void refresh(String path, byte[] data, boolean isInit) {
                // The node's bytes are converted to a string by CommonUtils and stored as the new
                // flag without any check.
                refreshClusterFlag(CommonUtils.constructStrFromByte(data));
            }
        });

        childrenChangedEngine = new ChildrenChangedEngine(path, ServiceRouter.getClient(), new ChildrenChangedEngine.IChildrenRefresher() {
            @Override
            public void refresh(String path, List<String> newChildrenList, boolean isInit) {
                refreshChildren(newChildrenList);
            }
        });
        // Started at once, so a new cluster knows its network segment.
        start();
    }

    private void refreshChildren(List<String> newList) {
        if (state.get() == State.CLOSED) {
            return;
        }

        Set<String> oldGroups = groupCaches.keySet();
        RouterUtils.Diffs diff = RouterUtils.diff(oldGroups, newList);

        if (diff.shouldLog()) {
            LOGGER.info(logPrefix + "本次刷新新增集群组:" + diff.toAdd + ",删除集群组:" + diff.toRemove);
        }

        for (Object add : diff.toAdd) {
            String newGroup = (String) add;
            //兼容处理，如果已经存在该缓存，则添加不成功。
            final GroupCatalog rtn = groupCaches.putIfAbsent(newGroup, new GroupCatalog(centerCode, path, newGroup, this));
            if (rtn != null) {
                LOGGER.info(logPrefix + "增加集群组" + newGroup + "的缓存的时候，发现已经存在该缓存");
            }
        }

        for (Object remove : diff.toRemove) {
            String oldGroup = (String) remove;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(logPrefix + "移除集群组目录:" + oldGroup);
            }
            final GroupCatalog removed = groupCaches.remove(oldGroup);
            try {
                // A failed group close is logged and the loop continues.
                removed.close();
            } catch (IOException e) {
                LOGGER.error(logPrefix + "关闭集群组:" + oldGroup + "目录失败", e);
            }
        }
    }

    private void refreshClusterFlag(String newFlag) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(logPrefix + "集群" + clusterName + "的跨中心标识从:" + clusterFlag.get() + "修改为新值:" + newFlag);
        }
        // The flag is set on every data callback, even when the value is unchanged. The log line
        // shows both the old and new values.
        clusterFlag.set(newFlag);
    }


    @Override
    protected void initOnce() {
        dataChangedEngine.start();
        childrenChangedEngine.start();
    }

    @Override
    protected void closeOnce() throws IOException {
        // The engines are closed in the same order initOnce started them, and only then are the
        // cached groups cleared.
        dataChangedEngine.close();
        childrenChangedEngine.close();
        RouterUtils.clearCloseableMap(groupCaches);
    }

    public GroupCatalog choseGroup(boolean isCrossCenter, String group) throws CsfException {
        start();
        // The checks run in order, so "gray" wins over everything else. Example: group "gray" with
        // isCrossCenter true and flag "cross" returns the gray group.
        if ("gray".equals(group)) {
            return getGrayGroup();
        } else if (isCrossCenter && "cross".equals(clusterFlag.get())) {
            return getCrossCenterGroup();
        } else {
            // This info line only covers a caller that asked for cross-center when the flag is not
            // "cross". That call still falls through to the ordinary group.
            if (LOGGER.isInfoEnabled() && isCrossCenter && !"cross".equals(clusterFlag.get())) {
                LOGGER.info(logPrefix + "客户端以跨中心方式调用服务，但集群" + clusterName + "并不提供跨中心服务，系统自动走不跨中心方式调用服务！");
            }
            return getNotCrossCenterGroup();
        }
    }

    private GroupCatalog getGroup(String group) throws CsfException {
        // A missing group throws GROUP_NOT_EXIST carrying the group name.
        final GroupCatalog rtn = groupCaches.get(group);
        if (rtn == null) {
            throw new CsfException(CsfError.GROUP_NOT_EXIST, new Object[]{group});
        }
        return rtn;
    }

    private GroupCatalog getCrossCenterGroup() throws CsfException {
        return getGroup("cross");
    }

    private GroupCatalog getGrayGroup() throws CsfException {
        return getGroup("gray");
    }

    private GroupCatalog getNotCrossCenterGroup() throws CsfException {
        // The key set is copied, so removing "cross" and "gray" does not touch the cache. Example:
        // groups {cross, gray, g1} leave [g1] and return g1. {g1, g2} leave two names and throw
        // INVALID_GROUP_NUM with 2. {cross} alone throws with 0.
        final List<String> groupList = new ArrayList<String>(groupCaches.keySet());
        groupList.remove("cross");
        groupList.remove("gray");
        if (groupList.size() != 1) {
            throw new CsfException(CsfError.INVALID_GROUP_NUM, new Object[]{groupList.size()});
        }
        // The remaining name is looked up again. If that group was removed after the copy was
        // taken, getGroup throws GROUP_NOT_EXIST.
        return getGroup(groupList.get(0));
    }
}
