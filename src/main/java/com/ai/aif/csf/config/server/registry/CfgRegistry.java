/*
 * Reads the server registry section; each string accessor returns null when its attribute is
 * absent or empty.
 */
package com.ai.aif.csf.config.server.registry;

import com.ai.aif.csf.configure.factory.XConfig;

/**
 * 服务端注册，配置段Csf.Server.Registry
 */
public class CfgRegistry extends XConfig {

    public CfgRegistry() {
        super("Csf.Server.Registry");
    }

    public String hostWeight() {
        return getString("hostWeight", null);
    }

    public String isGray() {
        return getString("gray", null);
    }

    public String getCsfCluster() {
        return getString("cluster", null);
    }

    public String getCsfContainerExtArgs() {
        return getString("containerExtArgs", null);
    }

    /**
     * 子元素&lt;Mapping&gt;：服务名到中心/clusters/集群/分组的映射
     */
    public XConfig mapping() {
        // Builds a new XConfig on the nested Mapping section on each call instead of using a
        // cached XConfig.get instance, so getString and findPath work on that child element.
        return new XConfig(section + ".Mapping");
    }
}
