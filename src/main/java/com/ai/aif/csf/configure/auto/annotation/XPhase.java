/*
 * Placed on a module type, meaning an XBean method's return type; ModuleManager starts types
 * marked PREPARE in its first pass.
 */
package com.ai.aif.csf.configure.auto.annotation;

import com.ai.aif.csf.configure.auto.constant.XPhaseType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模块类型的启动阶段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XPhase {
    XPhaseType value();
}
