/*
 * Runtime-visible type annotation that carries a required free-text description of a module.
 */
package com.ai.aif.csf.configure.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模块的说明
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XDescription {
    String value();
}
