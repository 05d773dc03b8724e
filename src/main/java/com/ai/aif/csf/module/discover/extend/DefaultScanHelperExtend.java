/*
 * Finds service implementation classes by scanning the configured root with the configured pattern
 * and loading each matched class name. It also builds a service code by joining the center code, a
 * type's simple name and a method name.
 */
package com.ai.aif.csf.module.discover.extend;

import com.ai.aif.csf.common.utils.ClassTools;
import com.ai.aif.csf.config.server.discover.CfgAnnotationDiscover;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.scan.ResourceScanner;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.util.ArrayList;
import java.util.List;

public class DefaultScanHelperExtend implements ScanHelperExtend{
	@Override
	public List<Class<?>> scanAll() throws Exception {
		CfgAnnotationDiscover cfgAnnotationDiscover = XConfig.get(CfgAnnotationDiscover.class);
		// Root and pattern both come from the CfgAnnotationDiscover config, and the pattern is
		// passed as a one-element array.
		List<String> csvImplClassNames = ResourceScanner.ScanHelper.scanClass(cfgAnnotationDiscover.root(), new String[] {cfgAnnotationDiscover.patten()});
		
        List<Class<?>> implClasses = new ArrayList<Class<?>>();
        
        for (String implName : csvImplClassNames){
    		// A name that cannot be loaded throws out of the loop, so the whole scan fails rather
    		// than skipping that class.
    		implClasses.add(ClassTools.loadClass(implName));
        }
        
        return implClasses;
	}

	@Override
	public String buildCode(InvokerDiscoverApi.ServiceInvokeInfo invokeInfo) {
    	String mName = invokeInfo.method.getName();
    	// The interface's simple name is preferred, and the impl class is used only when
    	// interfaceClass is null; e.g. center "crm", interface OrderSvc and method query give
    	// "crm_OrderSvc_query".
    	String csvSimpleName = invokeInfo.interfaceClass != null ? invokeInfo.interfaceClass.getSimpleName() : invokeInfo.implClass.getSimpleName();
		return invokeInfo.centerCode + "_" + csvSimpleName + "_" + mName;
	}
}
