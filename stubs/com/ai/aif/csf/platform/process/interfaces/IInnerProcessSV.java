/*
 * Stand-in (stubs/, test class path only): the platform's process engine is not part of this
 * project. This interface only gives ProcessClassScan a wrapper interface to describe.
 */
package com.ai.aif.csf.platform.process.interfaces;

import java.util.Map;

public interface IInnerProcessSV {

    Object executeProcess(String vmTag, Map<String, Object> params) throws Exception;
}
