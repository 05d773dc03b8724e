/*
 * Runtime-visible method annotation that gives a service method its required service code and a
 * version, which is an empty string unless set.
 */
package com.ai.aif.csf.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务方法的服务编码与版本
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Service {
    String serviceCode();

    String version() default "";
}
