/*
 * Reads the current tenant from a system property on each call.
 */
package com.ai.aif.csf.common.utils;

/**
 * 当前租户：系统属性csf.tenant，未设置时为default
 */
public class TenantUtil {

    public static String getTenant() {
        return System.getProperty("csf.tenant", "default");
    }
}
