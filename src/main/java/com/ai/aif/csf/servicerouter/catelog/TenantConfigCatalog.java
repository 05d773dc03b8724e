/*
 * Singleton that maps province ids to tenant codes taken from the children of a config/tenant
 * node. Each child name is parsed as a URL whose path gives the province id and whose tenantcode
 * parameter gives the tenant. Every refresh builds a fresh map and swaps it in atomically, so
 * readers see either the old or the new mapping in full.
 */
package com.ai.aif.csf.servicerouter.catelog;

import com.ai.aif.csf.common.utils.CollectionUtils;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.URL;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantConfigCatalog extends AbsCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantConfigCatalog.class);

    private final ChildrenChangedEngine childrenChangedEngine;

    private static volatile TenantConfigCatalog INSTANCE = null;

    private static final Object INSTANCE_LOCKER = new Object();
    
    // 缓存zookeeper的租户层级的内容，key为省编码，value为对应租户标识
    private final AtomicReference<Map<String, String>> tenantConfigCaches = new AtomicReference<>(new ConcurrentHashMap<String, String>());
    
    private TenantConfigCatalog() {
        // A trailing "/csf/" is removed from the root before "/config/tenant" is appended; e.g.
        // "/app/csf/" gives "/app/config/tenant", while a root without that suffix is kept whole.
        super("", StringUtils.removeEnd(RouterEnvConfig.getZkRootPath(), "/csf/") + "/config/tenant");

        childrenChangedEngine = new ChildrenChangedEngine(path,
                ServiceRouter.getClient(), new ChildrenChangedEngine.IChildrenRefresher() {

                    @Override
                    public void refresh(String path, List<String> newChildrenList, boolean isInit) {
                        refreshChildren(newChildrenList);
                    }
                });
    }
    
    public static TenantConfigCatalog getInstance() {
        if (INSTANCE == null) {
            synchronized (INSTANCE_LOCKER) {
                if (INSTANCE == null) {
                    TenantConfigCatalog t = new TenantConfigCatalog();
                    t.start();
                    INSTANCE = t;
                }
            }
        }

        return INSTANCE;
    }
    
    private void refreshChildren(List<String> tenantConfig) {

        // The map is filled separately and then swapped in, so a concurrent getTenant never sees
        // it half built.
        Map<String, String> newMap = new ConcurrentHashMap<>();
        
        // An empty child list replaces the mapping with an empty one, so every lookup then returns
        // null.
        if (CollectionUtils.isEmpty(tenantConfig)) {
        	tenantConfigCaches.set(newMap);
        	return;
        }

        for (String config : tenantConfig) {
            // A leading slash is added so the child name parses with the province id as the URL
            // path.
            URL url = URL.valueOf(RouterUtils.makesureStartWith(config, "/"));
            String provinceId = url.getPath();
            String tenantCode = url.getParameter("tenantcode");
            
            // Entries that lack either the province id or the tenant code are skipped, and a
            // repeated province id keeps the last tenant code seen.
            if (StringUtils.isNotEmpty(provinceId) && StringUtils.isNotEmpty(tenantCode)) {
            	newMap.put(provinceId,tenantCode);
            }
        }
        
        tenantConfigCaches.set(newMap);
    }

    @Override
    protected void initOnce() {
        this.childrenChangedEngine.start();
    }

    @Override
    protected void closeOnce() throws IOException {
        this.childrenChangedEngine.close();
        // Empties the current map in place, which readers that already hold it will also see.
        this.tenantConfigCaches.get().clear();
    }
    
    public String getTenant(String provinceId) {
    	// Each call retries a failed initialization, and a province with no mapping returns null.
    	start();
        return tenantConfigCaches.get().get(provinceId);
    }
}
