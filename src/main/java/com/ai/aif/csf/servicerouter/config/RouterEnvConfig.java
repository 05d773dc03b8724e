/*
 * Static accessors for the ZooKeeper name-server paths: each call fetches CfgNameServerZK from
 * XConfig again and returns its root path or its cluster node path, with nothing cached here.
 */
package com.ai.aif.csf.servicerouter.config;

import com.ai.aif.csf.config.common.named.CfgNameServerZK;
import com.ai.aif.csf.configure.factory.XConfig;

public class RouterEnvConfig {
	public static  String getZkRootPath(){
        return XConfig.get(CfgNameServerZK.class).zkRootPath();
	}
	public static String getZkClusterNodePath() {
        return XConfig.get(CfgNameServerZK.class).zkClusterNodePath();
	}
}
