/*
 * Registers an InvokerDiscoverApi bean backed by CsfInvokerDiscover, configured by the
 * CfgCsfDiscover settings named in @ActiveProperties.
 */
package com.ai.aif.csf.module.discover.config;

import com.ai.aif.csf.config.server.discover.CfgCsfDiscover;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.module.discover.CsfInvokerDiscover;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

@ActiveProperties(CfgCsfDiscover.class)
@XEnableAutoConfig
public class CsfDiscoverModuleAutoConfig {

    @XInject
    private CfgCsfDiscover cfg;

    @XBean
    public InvokerDiscoverApi configure() {
        // Each configure call creates a new discoverer holding the injected cfg.
        return new CsfInvokerDiscover(cfg);
    }
}
