/*
 * Contract for a pluggable scanner that lists service classes and names each invocable method.
 */
package com.ai.aif.csf.module.discover.extend;

import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.util.List;

public interface ScanHelperExtend {
	List<Class<?>> scanAll() throws Exception;
	
	String buildCode(InvokerDiscoverApi.ServiceInvokeInfo invokeInfo);
}
