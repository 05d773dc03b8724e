/*
 * Turns service invocation info into ZooKeeper client URLs, one per map value. Each URL points at
 * the tenant's services path and carries the version, center, protocol and fixed timeout
 * parameters.
 */
package com.ai.aif.csf.module.discover.helper;

import com.ai.aif.csf.common.utils.TenantUtil;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;
import com.ai.aif.csf.zookeeper.client.URL;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 服务URL助手类
 * 
 */
public class ServiceUrlHelper {

    /**
     * 转换服务调用信息为URL列表
     */
    public static List<URL> toUrls(Map<String, InvokerDiscoverApi.ServiceInvokeInfo> invokerInfos) {
        List<URL> urls  = new ArrayList<URL>();
        // Map keys are not used, output order follows the map's iteration order, and an empty map
        // gives an empty list.
        for (Map.Entry<String, InvokerDiscoverApi.ServiceInvokeInfo> entry : invokerInfos.entrySet()) {
            InvokerDiscoverApi.ServiceInvokeInfo invokeInfo = entry.getValue();
            urls.add(toUrl(invokeInfo));
        }
        return urls;
    }

    /**
     * 服务调用信息转换成URL
     */
    public static URL toUrl(InvokerDiscoverApi.ServiceInvokeInfo invokeInfo) {
        // The root path is joined directly to the tenant, so its trailing separator matters; e.g.
        // root "/csf/", tenant "t1", center "crm" and service "S1" give
        // "/csf/t1/crm/services/S1?service_version=...".
        StringBuffer buf = new StringBuffer(RouterEnvConfig.getZkRootPath() + TenantUtil.getTenant() + "/")
                .append(invokeInfo.centerCode)
                .append("/services/")
                .append(invokeInfo.serviceCode)
                .append("?")
                .append("service_version")
                .append("=")
                .append(invokeInfo.version)
                .append("&CENTER_CODE=")
                .append(invokeInfo.centerCode)
                .append("&protocol=")
                .append(invokeInfo.procotol)
                .append("&frontend_timeout=60000")
                .append("&cTime=60000")
                .append("&sTime=60000");
        return URL.valueOf(buf.toString());
    }

}
