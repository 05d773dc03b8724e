/*
 * Groups the four per-center catalogs (services, config, clusters and policies) under one center
 * code and tenant, builds all of them in the constructor and then starts itself at once. Its own
 * initOnce does nothing. closeOnce closes the four children in a fixed order, so if one close
 * throws an IOException, the later ones are skipped and the exception reaches the caller.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center;

import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.clusters.ClustersCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.config.ConfigCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.PoliciesCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.services.ServicesCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CenterCatalog extends AbsCatalog {
    private static final Logger LOGGER = LoggerFactory.getLogger(CenterCatalog.class);

    private final ServicesCatalog serviceCatalog;
    private final ConfigCatalog configCatalog;
    private final ClustersCatalog clustersCatalog;
    private final PoliciesCatalog policiesCatalog;

    public CenterCatalog(String centerCode, String tenant) {
        // The path is root + tenant + "/" + centerCode. For example, tenant "t1" and center "c1"
        // give the root followed by "t1/c1".
        super(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode);

        serviceCatalog = new ServicesCatalog(centerCode, tenant);
        configCatalog = new ConfigCatalog(centerCode, tenant);
        clustersCatalog = new ClustersCatalog(centerCode, tenant);
        policiesCatalog = new PoliciesCatalog(centerCode, tenant);

        // start runs only after all four children are assigned, so the final fields are set before
        // the catalog counts as started.
        start();
    }

    @Override
    protected void initOnce() {
    }

    @Override
    protected void closeOnce() throws IOException {
        // Every close is logged at error level, whether or not anything went wrong.
        LOGGER.error("关闭中心:" + centerCode);
        serviceCatalog.close();
        configCatalog.close();
        clustersCatalog.close();
        policiesCatalog.close();
    }

    /**
     * None of these getters calls start on the child it returns. Each call returns the instance
     * built in the constructor.
     */
    public ServicesCatalog getServicesCatalog() {
        return serviceCatalog;
    }

    public ConfigCatalog getConfigCatalog() {
        return configCatalog;
    }

    public ClustersCatalog getClustersCatalog() {
        return clustersCatalog;
    }

    public PoliciesCatalog getPoliciesCatalog() {
        return policiesCatalog;
    }
}
