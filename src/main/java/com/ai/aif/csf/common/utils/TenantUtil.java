package com.ai.aif.csf.common.utils;

/**
 * 当前线程的租户：线程上设置的租户，否则取系统属性csf.tenant，再否则为default
 */
public class TenantUtil {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<String>();

    public static String getTenant() {
        String tenant = TENANT.get();
        if (StringUtils.isEmpty(tenant)) {
            tenant = System.getProperty("csf.tenant", "default");
        }
        return tenant;
    }

    public static void setTenant(String tenant) {
        TENANT.set(tenant);
    }
}
