/*
 * Represents the config node of one tenant and center and owns the catalog of its client entries.
 * It has no watch of its own: initOnce does nothing, and closeOnce closes the clients catalog.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.config;

import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.config.clients.ClientsOfConfigCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;

import java.io.IOException;

public class ConfigCatalog extends AbsCatalog {

    // 配置客户信息目录
    private final ClientsOfConfigCatalog clients;

    public ConfigCatalog(String centerCode, String tenant) {
        // Example: a root of "/csf/", tenant "t1" and center "c1" give "/csf/t1/c1/config".
        super(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/config");
        this.clients = new ClientsOfConfigCatalog(centerCode, tenant);
        this.start();
    }

    @Override
    protected void initOnce() {
    }

    @Override
    protected void closeOnce() throws IOException {
        this.clients.close();
    }

    public ClientsOfConfigCatalog getClients() {
        return clients;
    }
}
