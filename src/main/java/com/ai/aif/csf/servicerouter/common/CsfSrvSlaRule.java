/*
 * Holds an SLA rule for one service code, taken from the parameters of a registry URL. Every value
 * stays a raw string. The constructor reads each one once, and the class offers only getters, with
 * no parsing, range checks or setters.
 */
package com.ai.aif.csf.servicerouter.common;

import com.ai.aif.csf.zookeeper.client.URL;

public class CsfSrvSlaRule {

    private String slaId					;// SLA编码
    private String mservicecode			;// 服务编码
    private String lifecircle					;// 生命周期
    private String minSucess					;// 连续成功调用的最小次数
    private String maxSucess					;// 连续调用失败的最大次数
    private String useability					;// 可用性
    private String stopTime					;// 服务停用时间
    private String qps						;// 服务的峰值流量
    private String tps50					;// 50%以内的请求返回最大时延（毫秒）
    private String tps99					;// 99%以内的请求返回最大时延（毫秒）
    private String status					   ;// 同步状态

    public CsfSrvSlaRule(URL url) {
        this.slaId  = url.getParameter("slaId");
        this.mservicecode = url.getParameter("mservicecode");
        this.status    = url.getParameter("status");
        this.lifecircle  = url.getParameter("lifecircle");
        this.maxSucess = url.getParameter("maxSucess");
        this.minSucess  = url.getParameter("minSucess");
        this.stopTime = url.getParameter("stopTime");
        this.qps  = url.getParameter("qps");
        // These two fields are read from the URL keys "tp50" and "tp99", not "tps50" and "tps99",
        // so registry entries must use the shorter keys.
        this.tps50	   = url.getParameter("tp50");
        this.tps99 = url.getParameter("tp99");
        this.useability = url.getParameter("useability");
    }


    public String getSlaId() {
        return slaId;
    }
    public String getMservicecode() {
        return mservicecode;
    }


    public String getLifecircle() {
        return lifecircle;
    }


    public String getMinSucess() {
        return minSucess;
    }


    public String getMaxSucess() {
        return maxSucess;
    }


    /**
     * The getter is spelled getUseablity, while the field and URL key are useability; callers must
     * use the getter's spelling.
     */
    public String getUseablity() {
        return useability;
    }


    public String getStopTime() {
        return stopTime;
    }


    public String getQps() {
        return qps;
    }


    public String getTps50() {
        return tps50;
    }


    public String getTps99() {
        return tps99;
    }


    public String getStatus() {
        return status;
    }


}
