/*
 * Holds a load-balancing rule read from a registry URL: the constructor copies the balance_policy,
 * blance_detail and status parameters into fields, which only getters expose afterwards.
 */
package com.ai.aif.csf.servicerouter.common;

import com.ai.aif.csf.zookeeper.client.URL;

public class CsfSrvBlsRule {

    private String blsPolicy			;// 负载均衡策略
    private String blsDetail			   ;// 详细配置
    private String status					   ;// 同步状态

    public CsfSrvBlsRule(URL url) {
        this.blsPolicy  = url.getParameter("balance_policy");
        this.blsDetail = url.getParameter("blance_detail");
        this.status = url.getParameter("status");
    }


    public String getBlsPolicy() {
        return blsPolicy;
    }

    public String getBlsDetail() {
        return blsDetail;
    }

    public String getStatus() {
        return status;
    }


}
