/*
 * Reads the config-file discovery section; path returns an empty string rather than null when
 * unset.
 */
package com.ai.aif.csf.config.server.discover;

import com.ai.aif.csf.configure.factory.XConfig;

/**
 * 按xml文件发现服务，配置段Csf.Server.Discover.Config
 */
public class CfgCsfConfigDiscover extends XConfig {

    public CfgCsfConfigDiscover() {
        super("Csf.Server.Discover.Config");
    }

    /**
     * 服务定义文件，多个类路径资源以;分隔
     */
    public String path() {
        return getString("path", "");
    }
}
