/*
 * Returns this process's server name from a system property, falling back to a fixed default name.
 */
package com.ai.aif.csf.common.utils;

public class ServerNameUtils {

    /**
     * 本进程的服务名，取系统属性csf.server.name
     */
    public static String getServerName() {
        return System.getProperty("csf.server.name", "DEFAULT_APPFRAME_SERVER_NAME");
    }
}
