/*
 * Lazily creates one process-wide adapter that loads the scan helper class named in the server
 * control config, or the default one when that is unset, and forwards scanAll and code building to
 * it. Double-checked locking over a volatile field means other threads see only a fully
 * initialized adapter. If init throws, INSTANCE stays null and the next call retries.
 */
package com.ai.aif.csf.module.extend;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.ClassTools;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.config.server.control.CfgServerControl;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.discover.extend.ScanHelperExtend;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.util.List;

public class ScanHelperAdapter {
    
    private static volatile ScanHelperAdapter INSTANCE = null;
    
    private static Object LOCKER = new Object();
    
    private ScanHelperExtend handler = null;
    
    public static ScanHelperAdapter getInstance() throws CsfException {
        if (INSTANCE == null) {
            synchronized (LOCKER) {
                if (INSTANCE == null) {
                    ScanHelperAdapter t = new ScanHelperAdapter();
                    // INSTANCE is assigned only after init succeeds, so no thread can obtain an
                    // adapter whose handler is still null.
                    t.init();
                    INSTANCE = t;
                }
            }
        }
        return INSTANCE;
    }
    
    private void init() throws CsfException {
        String extend = XConfig.get(CfgServerControl.class).scanHelper();
        // A null or empty setting falls back to the default extension.
        if (StringUtils.isEmpty(extend)) {
        	extend = "com.ai.aif.csf.module.discover.extend.DefaultScanHelperExtend";
        }
        
        Class<?> extendHandlerClass = null;
        try {
            extendHandlerClass = ClassTools.loadClass(extend);
        }
        catch (ClassNotFoundException e) {
            throw new CsfException(CsfError.CLASS_NOT_FOUND, new Object[] {extend}, e);
        }
        
        // The type is checked before instantiation, so a wrong class gives
        // CLASS_NOT_IMPL_INTERFACE instead of a ClassCastException.
        if (!ScanHelperExtend.class.isAssignableFrom(extendHandlerClass)) {
            throw new CsfException(CsfError.CLASS_NOT_IMPL_INTERFACE, new Object[] {extend, ScanHelperExtend.class.getName()});
        }
        
        try {
            // newInstance needs an accessible no-arg constructor, and any failure here is wrapped
            // as CLASS_INSTANCE_ERROR with the class name.
            handler = (ScanHelperExtend) extendHandlerClass.newInstance();
        }
        catch (Exception e) {
            throw new CsfException(CsfError.CLASS_INSTANCE_ERROR, new Object[] {extend}, e);
        }
    }
    
    public List<Class<?>> scanAll() throws Exception{
    	return this.handler.scanAll();
    }
    
    public String bulidCode(InvokerDiscoverApi.ServiceInvokeInfo invokeInfo){
    	return this.handler.buildCode(invokeInfo);
    }
}
