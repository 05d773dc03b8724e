/*
 * Contract for the client naming module: for a tenant, center code, cross-center flag and the
 * call's RouterInfo, it returns target hosts as URLs, and it gives an SLA level per center code.
 */
package com.ai.aif.csf.servicerouter.common;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.configure.auto.module.IXModule;
import com.ai.aif.csf.zookeeper.client.URL;

import java.util.List;

/**
 * 客户端的命名服务模块：按路由取目标中心的主机列表
 */
public interface NameServer extends IXModule {

    List<URL> getHostList(String tenant, String centerCode, boolean isCrossCenter, RouterInfo routerInfo)
            throws CsfException;

    int getSlaLevel(String centerCode);
}
