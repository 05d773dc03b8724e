/*
 * Declares a three-step class scan: load candidate classes, filter them, then build a map from
 * service code to invocation info, in that order.
 */
package com.ai.aif.csf.module.discover.api;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.util.Map;

public interface ClassScan {
    ClassScan load() throws Exception;
    ClassScan filter() throws Exception;
    Map<String, InvokerDiscoverApi.ServiceInvokeInfo> build() throws CsfException;
}
