/*
 * Discovers process services. load resolves a fixed wrapper implementation class, takes its first
 * interface and scans for classes matching *_AIProcess.class; build then makes a ServiceInvokeInfo
 * from every declared wrapper method for each scanned name through ProcessInvokeInfoBuilder.
 * Exceptions in load are swallowed, keeping whatever was set before the failure. The name list
 * starts empty, so build returns an empty map if scanning never completes. filter changes nothing.
 */
package com.ai.aif.csf.module.discover.cache;

import org.objectweb.asm.Type;
import com.ai.aif.csf.common.utils.ClassTools;
import com.ai.aif.csf.module.discover.api.ClassScan;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils;
import com.ai.aif.csf.scan.ResourceScanner;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * process信息扫描
 *
 */
public class ProcessClassScan implements ClassScan {

    private static final transient Logger LOG = LoggerFactory.getLogger(ProcessClassScan.class);

    private static final String PROCESS_SCAN_ROOT = "";

    private static final String PROCESS_PATTERN = "*_AIProcess.class";

    private static final String CSF_PROCESS_SV_IMPL = "com.ai.aif.csf.platform.process.impl" +
            ".InnerProcessSVImpl";

    /**
     * Result map keyed by serviceCode; each build call adds to it and returns this same instance.
     */
    private final Map<String, InvokerDiscoverApi.ServiceInvokeInfo> invokeInfoCache = new
            HashMap<>();

    //实现
    private Class<?> processWrapperImplClass;
    //接口
    private Class<?> processWrapperInterfaceClass;
    //扫描到的*_AIProcess类名
    private List<String> processClassNames = new ArrayList<>();

    /**
     * 加载process class 容器
     */
    @Override
    public ClassScan load() throws Exception {
        try {
            processWrapperImplClass = ClassTools.loadClass(CSF_PROCESS_SV_IMPL);

            // Only the first implemented interface is used as the service interface.
            processWrapperInterfaceClass = (processWrapperImplClass != null) ?
                    processWrapperImplClass.getInterfaces()[0] : null;

            processClassNames = ResourceScanner.ScanHelper.scanClass(PROCESS_SCAN_ROOT, new String[]{PROCESS_PATTERN});
        } catch (Exception ignored) {
            //加载失败时忽略
        }
        return this;
    }

    @Override
    public ClassScan filter() throws Exception {

        return this;
    }

    /**
     * 把process实例 缓存
     */
    @Override
    public Map<String, InvokerDiscoverApi.ServiceInvokeInfo> build() {
        for (String processClassName : processClassNames) {
            // For a name such as crm_order_AIProcess, vmTag runs up to the last underscore
            // (crm_order) and centerCode up to the first (crm).
            String vmTag = processClassName.substring(0, processClassName.lastIndexOf("_"));
            String centerCode = processClassName.substring(0, processClassName.indexOf("_"));

            // The same wrapper methods and ASM parameter names serve every process name; only
            // centerCode and vmTag differ between iterations.
            Method[] methods = processWrapperImplClass.getDeclaredMethods();
            //Asm缓存
            Map<String, ParameterNameUtils.ServiceParamKeys> params = ParameterNameUtils
                    .getParamMetas(processWrapperImplClass);

            for (Method m : methods) {
                // The key is the method name plus its JVM descriptor, e.g.
                // query(Ljava/lang/String;)V, so overloads get separate entries.
                ParameterNameUtils.ServiceParamKeys paramKeys = params.get(m.getName() + Type
                        .getMethodDescriptor(m));
                InvokerDiscoverApi.ServiceInvokeInfo invokeInfo = new ProcessInvokeInfoBuilder(m,
                        centerCode, vmTag, processWrapperInterfaceClass, processWrapperImplClass)
                        .buildCenter()
                        .buildCode()
                        .buildType()
                        .buildVersion()
                        .buildProtocol()
                        .buildParams(paramKeys)
                        .buildReturn()
                        .build();
                // The process builder sets serviceCode to vmTag, so a later put with the same code
                // replaces the earlier entry.
                invokeInfoCache.put(invokeInfo.serviceCode, invokeInfo);
                LOG.trace("自动发现服务:" + invokeInfo);
            }
        }
        return invokeInfoCache;
    }
}
