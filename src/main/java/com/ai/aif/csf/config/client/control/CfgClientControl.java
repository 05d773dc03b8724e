/*
 * Reads the client control section of csf.xml; the default cluster is null when its attribute is
 * absent or empty.
 */
package com.ai.aif.csf.config.client.control;

import com.ai.aif.csf.configure.factory.XConfig;

/**
 * 客户端控制，配置段Csf.Client.Control
 */
public class CfgClientControl extends XConfig {

    public CfgClientControl() {
        super("Csf.Client.Control");
    }

    /**
     * 没有其他路由时使用的默认集群
     */
    public String getCluster() {
        return getString("cluster", null);
    }
}
