/*
 * Registers an InvokerDiscoverApi bean that discovers services from CSF configuration, configured
 * by the CfgCsfConfigDiscover settings named in @ActiveProperties.
 */
package com.ai.aif.csf.module.discover.config;

import com.ai.aif.csf.config.server.discover.CfgCsfConfigDiscover;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.module.discover.CsfConfigInvokerDiscover;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

@ActiveProperties(CfgCsfConfigDiscover.class)
@XEnableAutoConfig
public class CsfConfigDiscoverModuleAutoConfig {

    @XInject
    private CfgCsfConfigDiscover cfg;

    @XBean
    public InvokerDiscoverApi configure() {
        // Each configure call creates a new discoverer holding the injected cfg.
        return new CsfConfigInvokerDiscover(cfg);
    }
}
