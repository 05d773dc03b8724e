/*
 * Registers an InvokerDiscoverApi bean that discovers services through annotations, configured by
 * the CfgAnnotationDiscover settings named in @ActiveProperties.
 */
package com.ai.aif.csf.module.discover.config;

import com.ai.aif.csf.config.server.discover.CfgAnnotationDiscover;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.module.discover.AnnotationInvokerDiscover;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

@ActiveProperties(CfgAnnotationDiscover.class)
@XEnableAutoConfig
public class AnnotationDiscoverModuleAutoConfig {

    @XInject
    private CfgAnnotationDiscover cfg;

    @XBean
    public InvokerDiscoverApi configure() {
        // Each configure call creates a new discoverer holding the injected cfg.
        return new AnnotationInvokerDiscover(cfg);
    }
}
