/*
 * Fills a ServiceInvokeInfo from annotations on the service's interface or class and method. Where
 * annotations are absent it falls back to configuration, ScanHelperAdapter or fixed defaults. The
 * constructor caches the class-level and method annotations once, and later steps read those
 * cached values. Every step writes into the same ServiceInvokeInfo passed to newBuilder, so
 * build() returns that object itself.
 */
package com.ai.aif.csf.module.discover.cache;

import com.ai.aif.csf.common.annotation.Center;
import com.ai.aif.csf.common.annotation.Owner;
import com.ai.aif.csf.common.annotation.Service;
import com.ai.aif.csf.common.annotation.ServiceAttributes;
import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.CsfUtils;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.config.common.process.CfgProcInfo;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.discover.api.InvokerInfoBuilder;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils.ServiceParamKeys;
import com.ai.aif.csf.module.extend.ScanHelperAdapter;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ParamMetaData;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi.ServiceInvokeInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationInvokeInfoBuilder implements InvokerInfoBuilder {
    private static final transient Logger LOG = LoggerFactory.getLogger(AnnotationInvokeInfoBuilder.class);
    private ServiceInvokeInfo invokeInfo;
    private ServiceAttributes attributes;
    private Service serviceAnnotation;
    private Owner owner;

    public static AnnotationInvokeInfoBuilder newBuilder(ServiceInvokeInfo invokeInfo) {
        return new AnnotationInvokeInfoBuilder(invokeInfo);
    }

    /**
     * Requires implClass and method to be set on invokeInfo; interfaceClass may be null, in which
     * case class-level annotations come from implClass.
     */
    private AnnotationInvokeInfoBuilder(ServiceInvokeInfo invokeInfo) {
        this.invokeInfo = invokeInfo;
        if(invokeInfo.interfaceClass == null){
            owner = invokeInfo.implClass.getAnnotation(Owner.class);
            attributes = invokeInfo.implClass.getAnnotation(ServiceAttributes.class);
        }else {
            owner = invokeInfo.interfaceClass.getAnnotation(Owner.class);
            attributes = invokeInfo.interfaceClass.getAnnotation(ServiceAttributes.class);
        }
        serviceAnnotation = invokeInfo.method.getAnnotation(Service.class);
    }

    @Override
    public AnnotationInvokeInfoBuilder buildCenter() {
        // A Center annotation with a non-empty value wins, read from the same class the
        // constructor uses; otherwise exactly one configured center is required. With zero or
        // several configured centers only an error is logged, and centerCode keeps whatever value
        // it already had.
        Center ct = null;
        if(invokeInfo.interfaceClass == null){
            ct = invokeInfo.implClass.getAnnotation(Center.class);
        }else{
            ct = invokeInfo.interfaceClass.getAnnotation(Center.class);
        }
        if (ct != null && !StringUtils.isEmpty(ct.value())) {
            invokeInfo.centerCode = ct.value();
        } else {
            List<String> centerCodes = XConfig.get(CfgProcInfo.class).centers();
            if (centerCodes.size() == 1) {
                invokeInfo.centerCode = CsfUtils.getCenterCode(centerCodes.get(0));
            } else {
                LOG.error("csf.xml can only config one center!");
            }
        }
        return this;
    }

    @Override
    public AnnotationInvokeInfoBuilder buildCode() {
        if (serviceAnnotation != null) {
            invokeInfo.serviceCode = serviceAnnotation.serviceCode();
        } else {
            // On failure the exception is printed and serviceCode stays null; the caller skips
            // such an entry.
            try {
                invokeInfo.serviceCode = ScanHelperAdapter.getInstance().bulidCode(invokeInfo);
            }catch (CsfException e){
                e.printStackTrace();
            }
        }
        return this;
    }

    @Override
    public AnnotationInvokeInfoBuilder buildType() {
        // The same fixed values are set for every method, whatever its annotations.
        invokeInfo.serviceType = "1";
        invokeInfo.serviceExtendType = "2";
        return this;
    }

    @Override
    public AnnotationInvokeInfoBuilder buildVersion() {
        // A missing Service annotation or a blank version falls back to "1.0".
        String version = "1.0";
        if (serviceAnnotation != null && StringUtils.isNotBlank(serviceAnnotation.version())) {
            version = serviceAnnotation.version();
        }
        invokeInfo.version = version;
        return this;
    }

    @Override
    public AnnotationInvokeInfoBuilder buildProtocol() {
        // A non-blank ServiceAttributes.protocol overrides "socket"; the result goes into the
        // field spelled procotol.
        String protocol = "socket";
        if(attributes!=null&&StringUtils.isNotBlank(attributes.protocol())){
            protocol = attributes.protocol();
        }
        invokeInfo.procotol = protocol;
        return this;
    }

    @Override
    public AnnotationInvokeInfoBuilder buildParams(ServiceParamKeys paramKeys) {
        // Builds one IN entry per declared parameter, taking its metadata from paramKeys by
        // 0-based position and numbering it from 1. For example, a method (String, int) gets
        // indexes 1 and 2. paramKeys must be non-null if the method has parameters, and the fields
        // are set on the objects paramKeys returns.
        Class<?>[] pTypes = invokeInfo.method.getParameterTypes();
        ParamMetaData[] inParamMetaDatas = new ParamMetaData[pTypes.length];
        for (int i = 0; i < pTypes.length; i++) {
            ParamMetaData meta = paramKeys.getParams(i);
            meta.paramClass = pTypes[i];
            meta.paramType = Category.ParamType.IN;
            meta.paramIndex = i + 1;
            meta.nullPermitted = true;
            inParamMetaDatas[i] = meta;
        }
        invokeInfo.inParamMetaDatas = inParamMetaDatas;
        return this;
    }

    @Override
    public AnnotationInvokeInfoBuilder buildReturn() {
        Class<?> rtnType = invokeInfo.method.getReturnType();
        // Method.getReturnType yields void.class for void methods, which need no return value.
        invokeInfo.returnType = rtnType != null ? rtnType.getName() : "void";
        invokeInfo.needReturn = rtnType != null && rtnType != void.class;
        return this;
    }

    @Override
    public ServiceInvokeInfo build() {
        return invokeInfo;
    }

    @Override
    public AnnotationInvokeInfoBuilder buildBeanKey(String mode) {
        // The mode match ignores case. In spring mode the key is the implementation's simple name
        // passed through StringUtils.firstLower. Otherwise it is the canonical name of the
        // interface, or of the implementation class when there is no interface.
        if("spring".equalsIgnoreCase(mode)){
            invokeInfo.beanKey = StringUtils.firstLower(invokeInfo.implClass.getSimpleName());
        }else{
            if(invokeInfo.interfaceClass!=null){
                invokeInfo.beanKey = invokeInfo.interfaceClass.getCanonicalName();
            }else{
                invokeInfo.beanKey = invokeInfo.implClass.getCanonicalName();
            }
        }
        return this;
    }
}
