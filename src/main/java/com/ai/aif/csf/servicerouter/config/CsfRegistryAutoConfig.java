/*
 * Supplies the framework's Registry bean under the condition Csf.Server.Registry:zk. The injected
 * CfgRegistry settings are handed to a ZookeeperRegistry built by configServer.
 */
package com.ai.aif.csf.servicerouter.config;

import com.ai.aif.csf.api.common.registry.Registry;
import com.ai.aif.csf.config.server.registry.CfgRegistry;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.ConditionMustConfig;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.servicerouter.register.ZookeeperRegistry;

@ConditionMustConfig("Csf.Server.Registry:zk")
@ActiveProperties({CfgRegistry.class})
@XEnableAutoConfig
public class CsfRegistryAutoConfig {

    @XInject
    private CfgRegistry cfg;

    // Relies on cfg having been injected before the framework calls this factory method; the
    // settings object is passed straight to the ZookeeperRegistry constructor.
    @XBean
    public Registry configServer(){
        return new ZookeeperRegistry(cfg);
    }

}
