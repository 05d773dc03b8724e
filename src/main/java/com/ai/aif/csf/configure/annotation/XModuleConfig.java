/*
 * Runtime-visible type annotation that names, as a Class, the auto-configuration class which
 * creates the annotated module.
 */
package com.ai.aif.csf.configure.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模块由哪个自动配置类创建
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XModuleConfig {
    Class<?> value();
}
