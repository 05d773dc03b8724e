package com.ai.aif.csf.api.common.registry;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.configure.auto.module.IXModule;

import java.util.List;

/**
 * 服务端注册器模块
 */
public interface Registry extends IXModule {

    /**
     * 本机权重，为空时按1
     */
    String weight();

    /**
     * 本进程要注册的地址
     */
    List<String> buildUrls() throws CsfException;
}
