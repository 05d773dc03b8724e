/*
 * Stand-in (stubs/, test class path only) for the platform's process engine wrapper, which
 * ProcessClassScan loads by name. The engine itself is a host program and is not rebuilt here:
 * running a process is refused.
 */
package com.ai.aif.csf.platform.process.impl;

import com.ai.aif.csf.platform.process.interfaces.IInnerProcessSV;

import java.util.Map;

public class InnerProcessSVImpl implements IInnerProcessSV {

    @Override
    public Object executeProcess(String vmTag, Map<String, Object> params) throws Exception {
        throw new UnsupportedOperationException("流程引擎不在本工程中，不能执行流程:" + vmTag);
    }
}
