/*
 * Holds the shared string and char constants of the service router: separators for center and
 * application codes, route group names, the tenant key, route types, priorities, route scenes,
 * parameter types, service-route attribute keys and cross-center markers. Being interface fields,
 * all of them are implicitly public, static and final.
 */
package com.ai.aif.csf.servicerouter.constants;

public interface RouterConstants {

    public interface CenterCodeSeperator {
        // 服务指标中心编码与应用编码分隔符
        char DOT = '.';
        // 服务路由中心编码与应用编码分隔符
        char UNDERLINE = '_';
    }

    public interface GroupName {
        // 跨中心路由组
        String GROUP_CROSS_CENTER = "cross";
        // 灰度路由组
        String GROUP_GRAY_GROUP = "gray";
        // 普通路由组
        String GROUP_NORMAL_GROUP = "normal";
    }
    
    public interface TenantNameSpace {
        String Tenant_Code       = "tenantcode";
    }

    /**
     * Route types are the strings "0" and "1", not numbers, so they must be compared with equals.
     */
    public interface RouteType{
        String MSERVICEROUTE  = "0";
        String SRVROUTE       = "1";
    }

    /**
     * 路由优先级
     */
    public interface RoutePriority{
        /**
         * As single-digit strings these sort lexically in the same order as numerically, with
         * HEIGH first.
         */
        String HEIGH  = "1";
        String MIDDLE = "2";
        String LOW    = "3";
    }

    public interface ServiceRouteSence{
        String GRAY_CLUSTER = "0";   //灰度集群
        String CSF_CLIENT   = "1";   //CSF客户端路由集群
        String REGION_ID    = "2";   //区域编码
        String SELF_DEFINE  = "3";   //self自定义
        String GRAY_GROUP   = "4";   //灰度分组
    }

    public interface ServiceRouteParamType{
        String APP_PARAM_TYPE  = "D";
        String SYS_PARAM_TYPE  = "S";
        String BUSI_PARAM_TYPE = "B";   //业务参数(-> service、version、operation)
    }

    /**
     * Each value equals its constant's name except URL_KEY ("appcluster"), LEVEL ("level") and
     * CLIENT_PARAM_KEY ("client.param.key").
     */
    public interface SrvRouteNameSpace {

        String URL_KEY            = "appcluster";
        
        String routeSence = "routeSence";

        String LEVEL = "level";

        // 客户端参数key，由路由定义规则
        String CLIENT_PARAM_KEY = "client.param.key";
        
        String routeKey = "routeKey";
        String srvCode = "srvCode";
        String srvVersion = "srvVersion";
        String mServiceCode = "mServiceCode";
        String routeType = "routeType";
        String paramType = "paramType";
        String paramKey = "paramKey";
        String paramValue = "paramValue";
        String destType = "destType";
        String destCluster = "destCluster";
        String priority = "priority";
        String status = "status";
        String group = "group";
        String isGray = "isGray";
    }

    public interface CrossConstant {
        /**
         * CROSS_ATTR has the same value, "cross", as GroupName.GROUP_CROSS_CENTER.
         */
        String CROSS_ATTR = "cross";
        String NON_CROSS_ATTR = "non-cross";
        String CROSS_FLAG = "Y";
    }
}
