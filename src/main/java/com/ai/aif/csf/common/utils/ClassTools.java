/*
 * Loads and initializes classes through the current thread's context class loader, not the
 * caller's own loader.
 */
package com.ai.aif.csf.common.utils;

public class ClassTools {

    /**
     * 用线程上下文类加载器加载类
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }
}
