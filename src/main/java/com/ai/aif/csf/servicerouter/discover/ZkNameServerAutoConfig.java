/*
 * Declares the NameServer bean: configServer passes the CfgNameServerZK settings injected into cfg
 * to a new ZookeeperNameServer. ZookeeperNameServer names this class in its module config
 * annotation.
 */
package com.ai.aif.csf.servicerouter.discover;

import com.ai.aif.csf.config.common.named.CfgNameServerZK;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.servicerouter.common.NameServer;

@ActiveProperties(CfgNameServerZK.class)
@XEnableAutoConfig
public class ZkNameServerAutoConfig {
	@XInject
	private CfgNameServerZK cfg;

    @XBean
	public NameServer configServer() {
		return new ZookeeperNameServer(cfg);
	}
}
