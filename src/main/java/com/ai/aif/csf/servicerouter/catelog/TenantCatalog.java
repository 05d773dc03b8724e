/*
 * Singleton mirror of the tenant level under the ZooKeeper root. A children watch engine on the
 * root reports the current tenant names, and refreshChildren turns the difference into newly
 * created or closed CentersCatalog entries in a concurrent map. Readers call start first, then
 * look up the tenant's CentersCatalog and delegate center lookups to it. Closing stops the watcher
 * first and then closes and clears every cached tenant.
 */
package com.ai.aif.csf.servicerouter.catelog;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.centers.CentersCatalog;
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对应zookeeper的所有租户目录管理类
 * 
 */
public class TenantCatalog extends AbsCatalog {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantCatalog.class);
    
    private static volatile TenantCatalog INSTANCE = null;

    private static final Object INSTANCE_LOCKER = new Object();

    private final ChildrenChangedEngine childrenChangedEngine;

    // 缓存zookeeper的租户层级的内容，key为租户标识，value为对应租户的中心管理类
    private final ConcurrentHashMap<String, CentersCatalog> tenantCaches = new ConcurrentHashMap<String, CentersCatalog>();

    private TenantCatalog() {
        // Trims one trailing slash so the path names the root node itself; e.g. a root of "/csf/"
        // becomes "/csf".
        super("", StringUtils.removeEnd(RouterEnvConfig.getZkRootPath(), "/"));

        // The engine is only built here and starts in initOnce. Its callback ignores path and
        // isInit, so every notification, including the first, goes through refreshChildren.
        childrenChangedEngine = new ChildrenChangedEngine(path,
                ServiceRouter.getClient(), new ChildrenChangedEngine.IChildrenRefresher() {

                    @Override
                    public void refresh(String path, List<String> newChildrenList, boolean isInit) {
                        refreshChildren(newChildrenList);
                    }
                });
    }

    public static TenantCatalog getInstance() {
        if (INSTANCE == null) {
            synchronized (INSTANCE_LOCKER) {
                if (INSTANCE == null) {
                    TenantCatalog t = new TenantCatalog();
                    // start runs before publication. If initOnce fails, the instance is still
                    // published in LATENT state, and later reads retry through start.
                    t.start();
                    INSTANCE = t;
                }
            }
        }

        return INSTANCE;
    }

    @Override
    protected void initOnce() {
        this.childrenChangedEngine.start();
    }

    // 刷新目录
    private void refreshChildren(List<String> tenantList) {

        // Notifications that arrive after close are dropped so a closed catalog is not filled
        // again.
        if (this.state.get() == State.CLOSED) {
            return;
        }

        // 计算差异
        Set<String> oldTenants = tenantCaches.keySet();
        RouterUtils.Diffs diff = RouterUtils.diff(oldTenants, tenantList);

        if (diff.shouldLog()) {
            LOGGER.info(logPrefix + "本次刷新新增租户:" + diff.toAdd + ",删除租户:" + diff.toRemove);
          }
        
        // 创建新增的目录
        for (Object add : diff.toAdd) {
            String newTenant = (String) add;
            // If a concurrent refresh already added this tenant, the existing catalog is kept and
            // the duplicate is only logged.
            CentersCatalog rtn = tenantCaches.putIfAbsent(newTenant, new CentersCatalog(newTenant));
            if (rtn != null) {
                LOGGER.info(logPrefix + "增加租户" + newTenant + "的缓存的时候，发现已经存在该缓存");
            }
        }

        // 清理旧目录
        for (Object remove : diff.toRemove) {
            String oldTenant = (String) remove;
           if (LOGGER.isInfoEnabled()) {
               LOGGER.info(logPrefix + "移除租户目录:" + oldTenant);
           }
            // The entry leaves the map before it is closed, so readers stop finding it. A close
            // failure is logged and does not stop the remaining removals.
            CentersCatalog removed = tenantCaches.remove(oldTenant);
            try {
                removed.close();
            } catch (IOException e) {
                LOGGER.error(logPrefix + "关闭租户:" + oldTenant + "目录失败", e);
            }
        }
    }

    @Override
    protected void closeOnce() {
        // The watcher is stopped before the cache is cleared, because the state only becomes
        // CLOSED after closeOnce returns and a late refresh could otherwise add entries during
        // cleanup.
        this.childrenChangedEngine.close();

        RouterUtils.clearCloseableMap(tenantCaches);
    }

    public CenterCatalog getCenter(String tenant, String centerCode) throws CsfException {
        
        // Calling start on every read retries a failed first initialization and costs only a state
        // check once the catalog is started.
        start();

        // The map is read once, so a tenant removed by the watcher meanwhile gives the error.
        CentersCatalog centers = tenantCaches.get(tenant);
        if (centers == null) {
            // A tenant missing from the cache is reported as CSF_MODULE_NO_TENANT_ERROR with the
            // tenant as its argument.
            throw new CsfException(CsfError.CSF_MODULE_NO_TENANT_ERROR, new String[] { tenant });
        }

        return centers.getCenter(centerCode);
    }
    
    public Collection<CenterCatalog> getCenters(String tenant) throws CsfException {
        
        start();
        
        CentersCatalog centers = tenantCaches.get(tenant);
        if (centers == null) {
            throw new CsfException(CsfError.CSF_MODULE_NO_TENANT_ERROR, new String[] { tenant });
        }
        
        return centers.centers();
    }
    
    public Collection<CentersCatalog> tenants() {

        start();

        // Read-only view over the live map values, so later refreshes show through it.
        return Collections.unmodifiableCollection(tenantCaches.values());
    }
}
