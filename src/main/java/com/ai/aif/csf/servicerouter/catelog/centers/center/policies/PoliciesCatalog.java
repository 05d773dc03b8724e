/*
 * Groups three policy catalogs of one tenant and center: service routes, load-balance policies and
 * SLA policies. All three are built in the constructor and exposed through getters. The catalog
 * has no watch of its own: initOnce does nothing, and closeOnce closes the three children.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.policies;

import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.bls.BlsPoliciesCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.route.ServRouteCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.sla.SlaPoliciesCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;

import java.io.IOException;

public class PoliciesCatalog extends AbsCatalog {
    // 路由目录
    private final ServRouteCatalog routes;

    // 负载均衡策略
    private final BlsPoliciesCatalog lbsPolicy;
    // SLA策略
    private final SlaPoliciesCatalog slaPolicy;

    public PoliciesCatalog(String centerCode, String tenant) {
        // Same path scheme as the config catalog, ending in "/policies" instead of "/config".
        super(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/policies");
        this.routes = new ServRouteCatalog(centerCode, tenant);
        this.lbsPolicy = new BlsPoliciesCatalog(centerCode, tenant);
        this.slaPolicy = new SlaPoliciesCatalog(centerCode, tenant);
        this.start();
    }

    @Override
    protected void initOnce() {
    }

    @Override
    protected void closeOnce() throws IOException {
        this.routes.close();
        this.lbsPolicy.close();
        this.slaPolicy.close();
    }

    /**
     * Overrides the base close to close the three child catalogs directly, in the same order as
     * closeOnce: routes, then load balancing, then SLA.
     */
    @Override
    public void close() throws IOException {
        this.routes.close();
        this.lbsPolicy.close();
        this.slaPolicy.close();
    }

    public ServRouteCatalog getRouteCatalog() {
        return routes;
    }

    public SlaPoliciesCatalog getSlaCatolog() {
        return slaPolicy;
    }

    public BlsPoliciesCatalog getLbsPolicy() {
        return lbsPolicy;
    }
}
