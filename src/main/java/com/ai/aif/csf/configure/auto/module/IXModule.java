/*
 * ModuleManager calls doStart on each registered module during start.
 */
package com.ai.aif.csf.configure.auto.module;

/**
 * 由模块管理器启动的模块
 */
public interface IXModule {
    void doStart() throws Exception;
}
