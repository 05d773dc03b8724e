/*
 * Runtime-visible type annotation whose required value names the center that a service interface
 * belongs to.
 */
package com.ai.aif.csf.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务接口所属的中心编码
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Center {
    String value();
}
