/*
 * Turns classes supplied by ScanHelperAdapter into service invocation entries keyed by service
 * code. load collects the classes and filter passes them through unchanged. build then reads
 * parameter names per class, runs AnnotationInvokeInfoBuilder over each public instance method and
 * stores the results. The entries accumulate in one map owned by the instance, and build returns
 * that map directly.
 */
package com.ai.aif.csf.module.discover.cache;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.discover.CfgAnnotationDiscover;
import com.ai.aif.csf.module.discover.api.ClassScan;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils.ServiceParamKeys;
import com.ai.aif.csf.module.extend.ScanHelperAdapter;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.Modifier;

import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationScan implements ClassScan {
    private static final transient Logger LOG = LoggerFactory.getLogger(AnnotationScan.class);
    private static final String SCAN_PATTERN_KEY = "pattern";
    private static String SCAN_PATTERN_DEFAULT = "**/*CSV.class";
    private final Map<String, ServiceInvokeInfo> invokeInfoCache = new HashMap<>();
    private List<Class<?>> implClasses = new ArrayList<>();
    private final CfgAnnotationDiscover cfg;

    /**
     * Overwrites the static default pattern with cfg.patten(); being static, the new value is seen
     * by every instance.
     */
    public AnnotationScan(CfgAnnotationDiscover cfg){
        this.cfg=cfg;
        SCAN_PATTERN_DEFAULT = this.cfg.patten();
    }
    @Override
    public ClassScan load() throws Exception {
        // Appends to the list, so calling load twice scans and adds the classes again.
        implClasses.addAll(ScanHelperAdapter.getInstance().scanAll());
        return this;
    }

    @Override
    public ClassScan filter() throws Exception {
        return this;
    }

    @Override
    public Map<String, ServiceInvokeInfo> build() throws CsfException {
        for (Class<?> implClass : implClasses) {
            // getDeclaredMethods yields only methods declared on this class, not inherited ones.
            Method[] methods = implClass.getDeclaredMethods();
            // Parameter names are read once per class and shared by all of its methods.
            Map<String, ServiceParamKeys> params = ParameterNameUtils
                    .getParamMetas(implClass);
            for (Method m : methods) {
                if (Modifier.isPublic(m.getModifiers())
                        && !Modifier.isStatic(m.getModifiers())) {
                    // Parameter names are looked up by method name plus JVM descriptor, as
                    // ParameterNameUtils keys them.
                    ServiceParamKeys paramKeys = params
                            .get(m.getName() + Type.getMethodDescriptor(m));
                    // The builder's constructor and buildBeanKey depend on the interface choice
                    // made in newInvokeInfo.
                    ServiceInvokeInfo invokeInfo = AnnotationInvokeInfoBuilder
                            .newBuilder(newInvokeInfo(implClass, m))
                            .buildCenter()
                            .buildCode()
                            .buildType()
                            .buildVersion()
                            .buildProtocol()
                            .buildBeanKey(this.cfg.mode())
                            .buildParams(paramKeys)
                            .buildReturn()
                            .build();
                    // Entries with the same service code replace earlier ones; the last method
                    // scanned wins. A method without a service code is not cached.
                    if (invokeInfo.serviceCode != null) {
                        invokeInfoCache.put(invokeInfo.serviceCode, invokeInfo);
                    }
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("自动发现服务:{}", invokeInfo);
                    }
                }
            }
        }
        return invokeInfoCache;
    }

    /**
     * Takes the first directly implemented interface when there is one; for example, class A
     * implements X, Y gets X. A class with none keeps interfaceClass null.
     */
    private ServiceInvokeInfo newInvokeInfo(Class<?> implClass, Method m) {
        ServiceInvokeInfo invokeInfo = new ServiceInvokeInfo();
        if(implClass.getInterfaces()!=null&&implClass.getInterfaces().length>0){
            invokeInfo.interfaceClass = implClass.getInterfaces()[0];
        }
        invokeInfo.implClass = implClass;
        invokeInfo.method = m;
        return invokeInfo;
    }
}
