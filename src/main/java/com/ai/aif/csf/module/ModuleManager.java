/*
 * Builds and starts the process's modules from the auto-configuration classes listed in every
 * META-INF/csf.autoconfig resource on the context class loader. Each active configuration class is
 * instantiated, its XInject fields are filled with cached XConfig sections, and each XBean method
 * is invoked. The result is registered under the method's return type, and the first registration
 * for a type is kept. start then calls doStart in two passes, PREPARE-phase types first, and get
 * returns a registered module or throws MODULE_NOT_ACTIVE, so get finds nothing before start has
 * run.
 */
package com.ai.aif.csf.module;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.ClassTools;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.ConditionMustConfig;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.configure.auto.annotation.XPhase;
import com.ai.aif.csf.configure.auto.constant.XPhaseType;
import com.ai.aif.csf.configure.auto.module.IXModule;
import com.ai.aif.csf.configure.factory.XConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模块管理：按META-INF/csf.autoconfig中列出的自动配置类创建生效的模块，并启动它们。
 * 模块按@XBean方法的返回类型登记，同一类型先生效的模块为准。
 */
public class ModuleManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleManager.class);

    private static final String AUTO_CONFIG = "META-INF/csf.autoconfig";

    /**
     * Keyed by the XBean method's declared return type, not the module's runtime class, so get
     * must be called with that same type.
     */
    private static final ConcurrentHashMap<Class<?>, Object> MODULES = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Guarded by the synchronized start and set before any work, so a start that throws is not
     * retried and keeps whatever modules it had already registered.
     */
    private static boolean started = false;

    public static <T> T get(Class<T> type) throws CsfException {
        Object module = MODULES.get(type);
        // Also thrown for a module registered under a supertype or subtype of the requested type,
        // because lookup uses the exact key.
        if (module == null) {
            throw new CsfException(CsfError.MODULE_NOT_ACTIVE, new Object[] {type.getName()});
        }
        return type.cast(module);
    }

    /**
     * 创建全部生效的模块（只做一次），先启动PREPARE阶段的模块，再启动其余模块。
     * 模块在启动前已登记，启动中可以再取到自己。
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Holds only the types newly registered in this run, in discovery order, which fixes the
        // start order within each phase.
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (String className : autoConfigClassNames()) {
            // A listed name that cannot be loaded throws here and ends start, leaving started
            // true.
            Class<?> configClass = ClassTools.loadClass(className);
            if (!isActive(configClass)) {
                LOGGER.info("自动配置" + className + "未生效");
                continue;
            }
            // The configuration class needs an accessible no-arg constructor.
            Object config = configClass.getDeclaredConstructor().newInstance();
            for (Field field : configClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(XInject.class)) {
                    field.setAccessible(true);
                    // The field's declared type is passed to XConfig.get, so each XInject field
                    // must be an XConfig subclass with a no-arg constructor, and it shares the
                    // cached instance.
                    field.set(config, XConfig.get(field.getType()));
                }
            }
            for (Method method : configClass.getDeclaredMethods()) {
                // invoke runs before putIfAbsent, so the method is called even when its type is
                // already taken, and that result is dropped. XBean methods must take no arguments.
                // Reflection does not specify the order of declared methods, so when two methods
                // in one class return the same type, neither is sure to win.
                if (method.isAnnotationPresent(XBean.class)
                        && MODULES.putIfAbsent(method.getReturnType(), method.invoke(config)) == null) {
                    types.add(method.getReturnType());
                }
            }
        }
        // Two passes over the same list: true starts PREPARE types and false starts the rest. An
        // exception from any doStart stops all remaining starts.
        for (boolean prepare : new boolean[] {true, false}) {
            for (Class<?> type : types) {
                XPhase phase = type.getAnnotation(XPhase.class);
                Object module = MODULES.get(type);
                // The phase is read from the registered type, not from the module's class; modules
                // that do not implement IXModule stay registered but are never started.
                if ((phase != null && phase.value() == XPhaseType.PREPARE) == prepare && module instanceof IXModule) {
                    LOGGER.info("启动模块:" + module.getClass().getName());
                    ((IXModule) module).doStart();
                }
            }
        }
    }

    /**
     * 自动配置生效：带@XEnableAutoConfig，@ActiveProperties的配置段都存在，且@ConditionMustConfig的"配置项:值"成立
     */
    private static boolean isActive(Class<?> configClass) {
        if (!configClass.isAnnotationPresent(XEnableAutoConfig.class)) {
            return false;
        }
        // XConfig.get caches each instance, so the same objects later fill XInject fields.
        ActiveProperties active = configClass.getAnnotation(ActiveProperties.class);
        if (active != null) {
            for (Class<?> cfgClass : active.value()) {
                if (!((XConfig) XConfig.get(cfgClass)).exists()) {
                    return false;
                }
            }
        }
        ConditionMustConfig condition = configClass.getAnnotation(ConditionMustConfig.class);
        if (condition != null) {
            // The limit of 2 keeps later colons in the value, so a condition such as
            // Csf.Server.Discover.Csf:x:y compares against x:y. An unset key gives null, which
            // never equals the value.
            String[] keyValue = condition.value().split(":", 2);
            return keyValue[1].equals(XConfig.value(keyValue[0]));
        }
        return true;
    }

    private static List<String> autoConfigClassNames() throws Exception {
        List<String> names = new ArrayList<String>();
        // getResources returns every matching file across all classpath entries, so several jars
        // can each add their own list.
        Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(AUTO_CONFIG);
        while (resources.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Blank lines and lines starting with # are skipped, and a name already seen
                    // in an earlier line or file is kept only once, in first-seen order.
                    if (!line.isEmpty() && !line.startsWith("#") && !names.contains(line)) {
                        names.add(line);
                    }
                }
            }
        }
        return names;
    }
}
