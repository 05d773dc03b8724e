/*
 * Reads the class-name scan discovery settings: the root package, a class-file pattern that
 * defaults to names ending in CSVImpl.class, and a bean mode that is null when unset.
 */
package com.ai.aif.csf.config.server.discover;

import com.ai.aif.csf.configure.factory.XConfig;

/**
 * 按类名扫描发现服务，配置段Csf.Server.Discover.Csf
 */
public class CfgCsfDiscover extends XConfig {

    public CfgCsfDiscover() {
        super("Csf.Server.Discover.Csf");
    }

    /**
     * 扫描的根包路径，空为类路径根
     */
    public String root() {
        return getString("root", "");
    }

    public String patten() {
        return getString("pattern", "**/*CSVImpl.class");
    }

    /**
     * 服务bean的取法，spring为实现类首字母小写的类名
     */
    public String mode() {
        return getString("mode", null);
    }
}
