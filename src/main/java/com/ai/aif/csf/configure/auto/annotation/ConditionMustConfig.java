/*
 * ModuleManager.isActive splits this value at its first colon and compares the rest with
 * XConfig.value of the key part, so the value must contain a colon.
 */
package com.ai.aif.csf.configure.auto.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自动配置生效的条件："配置项:值"，配置项的值必须等于该值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConditionMustConfig {
    String value();
}
