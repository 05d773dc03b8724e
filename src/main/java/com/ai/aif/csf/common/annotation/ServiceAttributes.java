/*
 * Runtime-visible annotation on a service interface that carries its attributes; the provider
 * protocol is an empty string unless set.
 */
package com.ai.aif.csf.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务接口的属性，如提供方协议
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceAttributes {
    String protocol() default "";
}
