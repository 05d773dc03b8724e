/*
 * Finds service implementation classes on the classpath by root path and name pattern, then turns
 * each public instance method into a service invocation entry keyed by service code. load resolves
 * the class names and loads the classes. filter drops classes that do not implement exactly one
 * interface. build runs CsvInvokeInfoBuilder per method. build must come after filter, because
 * newInvokeInfo reads the first interface unconditionally. The entries accumulate in one map owned
 * by the instance, and build returns that map directly.
 */
package com.ai.aif.csf.module.discover.cache;

import org.objectweb.asm.Type;
import com.ai.aif.csf.common.utils.ClassTools;
import com.ai.aif.csf.config.server.discover.CfgCsfDiscover;
import com.ai.aif.csf.module.discover.api.ClassScan;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils.ServiceParamKeys;
import com.ai.aif.csf.scan.ResourceScanner;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVClassScan implements ClassScan {

    private static final transient Logger LOG = LoggerFactory
            .getLogger(CSVClassScan.class);

    private static final String SCAN_PATTERN_KEY = "pattern";
    private static String SCAN_PATTERN_DEFAULT = "**/*CSVImpl.class";

    private final Map<String, ServiceInvokeInfo> invokeInfoCache = new HashMap<String, ServiceInvokeInfo>();
    private List<Class<?>> implClasses = new ArrayList<Class<?>>();
    private final CfgCsfDiscover cfg;

    /**
     * Overwrites the static default pattern with cfg.patten(), which also changes it for every
     * other instance.
     */
    public CSVClassScan(CfgCsfDiscover cfg) {
        this.cfg = cfg;
        SCAN_PATTERN_DEFAULT = this.cfg.patten();
    }

    @Override
    public ClassScan load() throws Exception {
        // The pattern comes from cfg under the key "pattern"; when it is absent, the static
        // default set in the constructor is used.
        String scanRoot = cfg.root();
        String scanPattern = cfg.getString(SCAN_PATTERN_KEY,
                SCAN_PATTERN_DEFAULT);
        LOG.error("使用CSF默认扫代码方式生成服务缓存，扫描根路径:{},扫描表达式：{}",
                scanRoot, scanPattern);
        List<String> csvImplClassNames = ResourceScanner.ScanHelper.scanClass(scanRoot,
                new String[]{scanPattern});
        // Each name is loaded through ClassTools; a failure propagates out of load and no scan
        // result is produced.
        for (String implName : csvImplClassNames) {
            implClasses.add(ClassTools.loadClass(implName));
        }
        return this;
    }

    @Override
    public ClassScan filter() throws Exception {
        // Invalid classes are collected first and removed after the loop, so the list is not
        // modified while it is being iterated. For example, a class implementing both Runnable and
        // Serializable is dropped, and so is one implementing nothing.
        List<Class<?>> inValidClasses = new ArrayList<Class<?>>();
        for (Class<?> impClass : implClasses) {
            Class<?>[] interfaces = impClass.getInterfaces();
            if (interfaces == null || interfaces.length != 1) {
                LOG.error("{}没有实现接口或者实现了1个以上的接口！", impClass);
                inValidClasses.add(impClass);
            }
        }
        implClasses.removeAll(inValidClasses);
        return this;
    }

    @Override
    public Map<String, ServiceInvokeInfo> build() {
        for (Class<?> implClass : implClasses) {
            // Only methods declared on the class itself are considered, not inherited ones.
            Method[] methods = implClass.getDeclaredMethods();
            Map<String, ServiceParamKeys> params = ParameterNameUtils
                    .getParamMetas(implClass);
            for (Method m : methods) {
                if (Modifier.isPublic(m.getModifiers())
                        && !Modifier.isStatic(m.getModifiers())) {
                    ServiceParamKeys paramKeys = params
                            .get(m.getName() + Type.getMethodDescriptor(m));
                    ServiceInvokeInfo invokeInfo = CsvInvokeInfoBuilder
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
                    // HashMap accepts a null serviceCode as a key, so such entries are stored too.
                    // With a duplicate code the method scanned last replaces the earlier one.
                    invokeInfoCache.put(invokeInfo.serviceCode, invokeInfo);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("自动发现服务:{}", invokeInfo);
                    }
                }
            }
        }
        return invokeInfoCache;
    }


    private ServiceInvokeInfo newInvokeInfo(Class<?> implClass, Method m) {
        ServiceInvokeInfo invokeInfo = new ServiceInvokeInfo();
        // Indexing [0] is valid only for classes that passed filter; a class with no interfaces
        // would throw ArrayIndexOutOfBoundsException here.
        invokeInfo.interfaceClass = implClass.getInterfaces()[0];
        invokeInfo.implClass = implClass;
        invokeInfo.method = m;
        return invokeInfo;
    }
}
