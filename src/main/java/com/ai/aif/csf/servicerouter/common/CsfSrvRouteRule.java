/*
 * Carries one routing rule built from the query parameters of a registry URL: the parameter to
 * match (type, key, value) and its scope, the destination cluster and priority for matching calls,
 * and the owning service and provider identity. The constructor fills every field in one pass.
 * Setters let callers overwrite any field later except group, which has only a getter.
 */
package com.ai.aif.csf.servicerouter.common;

import com.ai.aif.csf.zookeeper.client.URL;

public class CsfSrvRouteRule {

    private String routeKey					;// 配置路由规则的名称
    private String routeType				; // 路由规则的动态，静态类型
    private String routeSence				;// 路由规则的作用域,provider，consumer，routerServer
    private String paramType				;// 参数类型
    private String paramKey					;// 参数名称
    private String paramValue				;// 参数值
    private String destType					;// 目的端集群类型
    private String destCluster				;// 目的端集群名称
    private String priority					;// 路由优先级
    private String status					   ;// 同步状态
    private String mServiceCode			         ;// 服务编码
    private String srvCode					;// provider编码
    private String srvVersion;// provider 版本号
    /**
     * Starts as "normal", but the constructor always reassigns it from the URL with the same
     * fallback.
     */
    private String group = "normal";// provider 分组

    /**
     * Each field comes from the URL parameter of the same name. Only srvVersion and group are
     * given explicit defaults here; the other fields take whatever the one-argument getParameter
     * returns for a missing key.
     */
    public CsfSrvRouteRule(URL url) {
        this.routeKey  =  url.getParameter("routeKey");
        this.routeSence  = url.getParameter("routeSence");
        this.routeType  =  url.getParameter("routeType");
        this.paramType  =  url.getParameter("paramType");
        this.paramKey  =  url.getParameter("paramKey");
        this.paramValue = url.getParameter("paramValue");
        this.destType   =  url.getParameter("destType");
        this.destCluster= url.getParameter("destCluster");
        this.priority   =  url.getParameter("priority");
        this.status 	=  url.getParameter("status");
        this.mServiceCode = url.getParameter("mServiceCode");
        this.srvCode	  = url.getParameter("srvCode");
        // The two-argument lookup supplies a default, so a rule published without version or group
        // is stored as version "1.0" in group "normal".
        this.srvVersion        = url.getParameter("srvVersion","1.0");
        this.group = url.getParameter("group","normal");
    }

    public String getGroup() {
        return group;
    }

    public String getmServiceCode() {
        return mServiceCode;
    }

    public void setmServiceCode(String mServiceCode) {
        this.mServiceCode = mServiceCode;
    }

    public String getSrvCode() {
        return srvCode;
    }

    public void setSrvCode(String srvCode) {
        this.srvCode = srvCode;
    }

    public String getSrvVersion() {
        return srvVersion;
    }

    public void setSrvVersion(String srvVersion) {
        this.srvVersion = srvVersion;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRouteKey() {
        return routeKey;
    }
    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }
    public String getRouteType() {
        return routeType;
    }
    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }
    public String getRouteSence() {
        return routeSence;
    }
    public void setRouteSence(String routeSence) {
        this.routeSence = routeSence;
    }
    public String getParamType() {
        return paramType;
    }
    public void setParamType(String paramType) {
        this.paramType = paramType;
    }
    public String getParamKey() {
        return paramKey;
    }
    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }
    public String getParamValue() {
        return paramValue;
    }
    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
    public String getDestType() {
        return destType;
    }
    public void setDestType(String destType) {
        this.destType = destType;
    }
    public String getDestCluster() {
        return destCluster;
    }
    public void setDestCluster(String destCluster) {
        this.destCluster = destCluster;
    }
    public String getPriority() {
        return priority;
    }
    public void setPriority(String priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Compact form with just the match key, value and destination, e.g. key "region", value
        // "01" and cluster "c1" print as "region 01 dest:c1". Unset fields print as "null".
        return this.paramKey+" "+this.paramValue+" dest:"+this.destCluster;
    }

}
