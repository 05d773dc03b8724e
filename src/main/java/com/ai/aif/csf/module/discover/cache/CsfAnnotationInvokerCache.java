/*
 * Holds discovered service entries in a concurrent map for lookup by service code. init fills it
 * from an AnnotationScan and then a ProcessClassScan. A failure in either scan is logged and does
 * not stop the other. Process entries overwrite annotation entries that share a code. Lookups
 * before init, or for unknown codes, throw CsfException.
 */
package com.ai.aif.csf.module.discover.cache;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.discover.CfgAnnotationDiscover;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsfAnnotationInvokerCache {
    private static final transient Logger LOG = LoggerFactory
            .getLogger(CsfAnnotationInvokerCache.class);

    private static CsfInvokerInfoCache INSTANCE;

    private final CfgAnnotationDiscover cfg;

    private final ConcurrentHashMap<String, ServiceInvokeInfo> jvmInvokerCache = new ConcurrentHashMap<>();

    public CsfAnnotationInvokerCache(CfgAnnotationDiscover cfg) {
        this.cfg = cfg;
    }

    public ServiceInvokeInfo getServiceInvokeInfo(String serviceCode)
            throws CsfException {
        ServiceInvokeInfo invokeInfo = jvmInvokerCache.get(serviceCode);
        if (invokeInfo == null) {
            throw new CsfException(CsfError.SERVER_SERVICE_BASEINFO_EMPTY,
                    new Object[]{serviceCode});
        }
        return invokeInfo;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect later lookups.
     */
    public Map<String, ServiceInvokeInfo> getAll() {
        return jvmInvokerCache;
    }

    public void init() {
        try {
            // ConcurrentHashMap rejects null keys, so a scanned entry with a null code would make
            // putAll throw; that exception would be caught and logged below.
            jvmInvokerCache.putAll(new AnnotationScan(this.cfg).load().filter().build());
        } catch (Exception e) {
            LOG.error("通过扫代码方式发现服务信息失败，原因:{}", e);
        }
        try {
            jvmInvokerCache.putAll(new ProcessClassScan().load().filter().build());
        } catch (Exception e) {
            LOG.error("通过扫代码方式发现流程服务信息失败，原因:{}", e);
        }
    }

}
