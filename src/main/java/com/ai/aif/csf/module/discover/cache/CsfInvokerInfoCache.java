/*
 * Holds discovered service entries in a concurrent map for lookup by service code. init fills it
 * from a CSVClassScan and then a ProcessClassScan. Each scan's failure is logged without stopping
 * the other. Later entries overwrite earlier ones with the same code. Unknown codes, including any
 * lookup made before init, throw CsfException.
 */
package com.ai.aif.csf.module.discover.cache;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.discover.CfgCsfDiscover;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsfInvokerInfoCache {
    private static final transient Logger LOG = LoggerFactory
            .getLogger(CsfInvokerInfoCache.class);

    private static CsfInvokerInfoCache INSTANCE;

    private final CfgCsfDiscover cfg;

    private final ConcurrentHashMap<String, ServiceInvokeInfo> jvmInvokerCache = new ConcurrentHashMap<>();

    public CsfInvokerInfoCache(CfgCsfDiscover cfg) {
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
            // CSVClassScan can return a null service code, which ConcurrentHashMap rejects; putAll
            // then throws, and the exception is caught and logged below.
            jvmInvokerCache.putAll(new CSVClassScan(this.cfg).load().filter().build());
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
