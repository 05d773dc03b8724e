/*
 * Builds a ServiceInvokeInfo for one method of the process wrapper class, using the center code
 * and tag taken from a scanned *_AIProcess name instead of annotations. Unlike the interface
 * builder it creates its own info object, writes fixed version, protocol and type values and
 * leaves beanKey unset. Each step returns the builder for chaining, and build returns the filled
 * object.
 */
package com.ai.aif.csf.module.discover.cache;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.module.discover.api.InvokerInfoBuilder;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.lang.reflect.Method;

public class ProcessInvokeInfoBuilder implements InvokerInfoBuilder {
    private final String vmTag;
    private final String centerCode;
    /**
     * One info object per builder; the constructor stores the method and both classes here, and
     * buildParams and buildReturn read the method back from it.
     */
    private final InvokerDiscoverApi.ServiceInvokeInfo invokeInfo = new InvokerDiscoverApi.ServiceInvokeInfo();

    public ProcessInvokeInfoBuilder(Method method, String centerCode, String vmTag,
                                    Class<?> csvInterfaceClass, Class<?> csvImplClass) {
        invokeInfo.method = method;
        this.centerCode = centerCode;
        this.vmTag = vmTag;
        invokeInfo.interfaceClass = csvInterfaceClass;
        invokeInfo.implClass = csvImplClass;
    }

    @Override
    public InvokerInfoBuilder buildCenter() {
        invokeInfo.centerCode = centerCode;
        return this;
    }

    @Override
    public InvokerInfoBuilder buildCode() {
        // The tag serves as both serviceCode and relatedTemplateTag, so every method built with
        // one tag shares a service code.
        invokeInfo.serviceCode = vmTag;
        invokeInfo.relatedTemplateTag = vmTag;
        return this;
    }

    @Override
    public InvokerInfoBuilder buildType() {
        invokeInfo.serviceType = "1";
        // Same serviceType as interface services, with serviceExtendType "1" where the interface
        // builder writes "2".
        invokeInfo.serviceExtendType = "1";

        return this;
    }

    @Override
    public InvokerInfoBuilder buildVersion() {
        //默认版本
        invokeInfo.version = "1.0";
        return this;
    }

    @Override
    public InvokerInfoBuilder buildProtocol() {
        //默认协议
        invokeInfo.procotol = "socket";
        return this;
    }

    @Override
    public InvokerInfoBuilder buildParams(ParameterNameUtils.ServiceParamKeys paramKeys) {
        Class<?>[] pTypes = invokeInfo.method.getParameterTypes();
        InvokerDiscoverApi.ParamMetaData[] inParamMetaDatas = new InvokerDiscoverApi
                .ParamMetaData
                [pTypes.length];

        // Same fill as the interface builder: zero-based lookup in paramKeys, one-based
        // paramIndex, and every parameter marked IN and nullable.
        for (int i = 0; i < pTypes.length; i++) {
            InvokerDiscoverApi.ParamMetaData meta = paramKeys.getParams(i);
            meta.paramClass = pTypes[i];
            meta.paramType = Category.ParamType.IN;
            meta.paramIndex = i + 1;
            meta.nullPermitted = true; //默认为true
            inParamMetaDatas[i] = meta;
        }
        invokeInfo.inParamMetaDatas = inParamMetaDatas;
        return this;
    }

    @Override
    public InvokerInfoBuilder buildReturn() {

        Class<?> rtnType = invokeInfo.method.getReturnType();
        // void.class is not null, so void methods are checked for it and get needReturn false.
        invokeInfo.returnType = rtnType != null ? rtnType.getName() :
                "void";
        invokeInfo.needReturn = (rtnType != null && rtnType != void.class);

        return this;
    }

    @Override
    public InvokerDiscoverApi.ServiceInvokeInfo build() {
        return invokeInfo;
    }

    @Override
    public InvokerInfoBuilder buildBeanKey(String mode) {
        //不设置beanKey
        return this;
    }
}
