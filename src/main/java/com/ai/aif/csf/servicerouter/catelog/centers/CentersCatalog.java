/*
 * Keeps one CenterCatalog per child node under the tenant's path and follows that node's children
 * as they change. The constructor wires a ChildrenChangedEngine whose callback feeds
 * refreshChildren, and initOnce starts that engine. refreshChildren diffs the cached center codes
 * against the new child list, adds new entries with putIfAbsent and closes the entries that were
 * removed. closeOnce closes the engine first and then passes the cache to
 * RouterUtils.clearCloseableMap.
 */
package com.ai.aif.csf.servicerouter.catelog.centers;

import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.CenterCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentersCatalog extends AbsCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger(CentersCatalog.class);

    private final ChildrenChangedEngine childrenChangedEngine;
    /**
     * Keyed by center code. The engine callback writes this map while getCenter and centers read
     * it, which is why it is a ConcurrentHashMap.
     */
    private final ConcurrentHashMap<String, CenterCatalog> centerCaches = new ConcurrentHashMap<>();
    private final String tenantCode;

    public CentersCatalog(String tenant) {
        // The path is the configured root with the tenant code appended, and the center code
        // passed to super is empty.
        super("", RouterEnvConfig.getZkRootPath() + tenant);
        tenantCode = tenant;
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

    private void refreshChildren(List<String> centerList) {
        // Callbacks that arrive after close are dropped, so no CenterCatalog (which starts itself
        // when built) is created for a closed catalog.
        if (state.get() == State.CLOSED) {
            return;
        }

        // keySet is a live view of the map, so the diff compares against whatever is cached at
        // this moment.
        Set<String> oldCenters = centerCaches.keySet();
        RouterUtils.Diffs diff = RouterUtils.diff(oldCenters, centerList);

        if (diff.shouldLog()) {
            LOGGER.info(logPrefix + "本次刷新新增中心:" + diff.toAdd + ",删除中心:" + diff.toRemove);
        }

        for (Object add : diff.toAdd) {
            String newCenter = (String) add;
            //兼容处理，如果已经存在该缓存，则添加不成功。
            final CenterCatalog rtn = centerCaches.putIfAbsent(newCenter, new CenterCatalog(newCenter, tenantCode));
            if (rtn != null) {
                LOGGER.info(logPrefix + "增加中心" + newCenter + "的缓存的时候，发现已经存在该缓存");
            }
        }

        for (Object remove : diff.toRemove) {
            String oldCenter = (String) remove;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(logPrefix + "移除中心目录:" + oldCenter);
            }
            final CenterCatalog removed = centerCaches.remove(oldCenter);
            // A failed close is logged and the loop goes on to the next removed center.
            try {
                removed.close();
            } catch (IOException e) {
                LOGGER.error(logPrefix + "关闭中心:" + oldCenter + "目录失败", e);
            }
        }
    }

    @Override
    protected void closeOnce() {
        childrenChangedEngine.close();
        RouterUtils.clearCloseableMap(centerCaches);
    }

    /**
     * 获取指定中心Code对应的中心目录.
     */
    public CenterCatalog getCenter(String centerCode) {
        // start is called before the lookup, and an unknown center code returns null rather than
        // throwing.
        start();
        return centerCaches.get(centerCode);
    }

    /**
     * Returns a read-only but live view of the cached centers. It does not call start.
     */
    public Collection<CenterCatalog> centers() {
        return Collections.unmodifiableCollection(centerCaches.values());
    }
}
