/*
 * Derives a center code from a service code.
 */
package com.ai.aif.csf.servicerouter.naming.rule;

/**
 * 服务编码规则：编码为"中心_接口_方法"
 */
public class ServiceCodeRule {

    /**
     * 第一个下划线之前的中心编码，没有下划线时为整个编码
     */
    public static String getCenterByServiceCode(String serviceCode) {
        int index = serviceCode.indexOf('_');
        // "CRM_IUser_get" gives "CRM", "CRM" gives "CRM", and "_x" gives an empty string.
        return index < 0 ? serviceCode : serviceCode.substring(0, index);
    }
}
