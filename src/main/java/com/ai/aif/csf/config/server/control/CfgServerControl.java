/*
 * Reads the server control section; scanHelper returns the configured class name, or null when the
 * attribute is absent or empty.
 */
package com.ai.aif.csf.config.server.control;

import com.ai.aif.csf.configure.factory.XConfig;

/**
 * 服务端控制，配置段Csf.Server.Control
 */
public class CfgServerControl extends XConfig {

    public CfgServerControl() {
        super("Csf.Server.Control");
    }

    /**
     * 注解扫描的ScanHelperExtend实现类，未配置时为空
     */
    public String scanHelper() {
        return getString("scanHelper", null);
    }
}
