/*
 * ModuleManager.isActive fetches each listed class through XConfig.get; if any of them reports
 * exists as false, the auto-configuration is skipped.
 */
package com.ai.aif.csf.configure.auto.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自动配置生效的条件：这些配置类的配置段都在csf.xml中存在
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActiveProperties {
    Class<?>[] value();
}
