/*
 * Resolves a type name to a Class. It tries the static primitive table first, then the name with a
 * java.lang. and then a java.util. prefix, and finally the name as given, all through the context
 * class loader.
 */
package com.ai.aif.csf.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务配置中的参数类型名转Java类：基本类型名，java.lang与java.util下的简单类名，否则为全类名
 */
public class DataType {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        // Keys are the primitives' Class.getName() values, such as int, so the plain keyword finds
        // the primitive class.
        for (Class<?> c : new Class<?>[] {boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class, void.class}) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    public static Class<?> getJavaClass(String typeName) throws ClassNotFoundException {
        Class<?> primitive = PRIMITIVES.get(typeName);
        if (primitive != null) {
            return primitive;
        }
        // Order matters: String resolves to java.lang.String before java.util is tried, and a
        // fully qualified name fails both prefixed attempts and falls through.
        for (String pkg : new String[] {"java.lang.", "java.util."}) {
            try {
                return ClassTools.loadClass(pkg + typeName);
            } catch (ClassNotFoundException e) {
                // 继续按下一个包或全类名查找
            }
        }
        // Throws ClassNotFoundException when no form of the name loads.
        return ClassTools.loadClass(typeName);
    }
}
