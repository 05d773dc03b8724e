/*
 * Has a single phase; types without a PREPARE XPhase start in the second pass.
 */
package com.ai.aif.csf.configure.auto.constant;

/**
 * 模块启动阶段，PREPARE阶段的模块先于其他模块启动
 */
public enum XPhaseType {
    PREPARE
}
