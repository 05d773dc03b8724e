/*
 * Fills an InvokerDiscoverApi.ServiceInvokeInfo for one interface method from @Center and
 * @ServiceAttributes on the interface and @Service on the method, falling back to configuration or
 * fixed defaults when they are absent. Each buildX step writes straight into the info object
 * passed to newBuilder and returns the builder for chaining. buildCode reads centerCode, so
 * buildCenter must run before it. build returns that same object.
 */
package com.ai.aif.csf.module.discover.cache;

import com.ai.aif.csf.common.annotation.Center;
import com.ai.aif.csf.common.annotation.Service;
import com.ai.aif.csf.common.annotation.ServiceAttributes;
import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.utils.CsfUtils;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.config.common.process.CfgProcInfo;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.discover.api.InvokerInfoBuilder;
import com.ai.aif.csf.module.discover.helper.ParameterNameUtils;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvInvokeInfoBuilder implements InvokerInfoBuilder {

    private static final transient Logger LOG = LoggerFactory.getLogger
            (CsvInvokeInfoBuilder.class);

    private InvokerDiscoverApi.ServiceInvokeInfo invokeInfo;
    private ServiceAttributes attributes;
    private Service serviceAnnotation;

    public static CsvInvokeInfoBuilder newBuilder(InvokerDiscoverApi.ServiceInvokeInfo
                                                  invokeInfo) {
        return new CsvInvokeInfoBuilder(invokeInfo);
    }

    /**
     * Annotations are read once here; attributes and serviceAnnotation stay null when absent, and
     * buildCode, buildVersion and buildProtocol each check for that.
     */
    private CsvInvokeInfoBuilder(InvokerDiscoverApi.ServiceInvokeInfo invokeInfo) {
        this.invokeInfo = invokeInfo;
        this.attributes = invokeInfo.interfaceClass.getAnnotation(ServiceAttributes.class);
        this.serviceAnnotation = invokeInfo.method.getAnnotation(Service.class);
    }

    @Override
    public InvokerInfoBuilder buildCenter() {
        Center ct = invokeInfo.interfaceClass.getAnnotation(Center.class);
        if (ct != null && !StringUtils.isEmpty(ct.value())) {
            invokeInfo.centerCode = ct.value();
        } else {
            // Without a non-empty @Center value, the center comes from the configured centers
            // list, which must hold exactly one entry; with zero or several entries only an error
            // is logged and centerCode keeps whatever it had.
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
    public InvokerInfoBuilder buildCode() {
        //1. 有Service注解, 用注解 serviceCode
        //2. 没有Service注解 用默认生成的serviceCode = centerCode + simpleClass_method
        String mName = invokeInfo.method.getName();
        String csvSimpleName = invokeInfo.interfaceClass.getSimpleName();
        // A present @Service wins even when its serviceCode is blank, unlike the version check
        // below; otherwise centerCode crm, interface OrderSV and method query give
        // crm_OrderSV_query, and a null centerCode gives null_OrderSV_query.
        invokeInfo.serviceCode = serviceAnnotation != null ? serviceAnnotation.serviceCode() :
                invokeInfo.centerCode + "_" + csvSimpleName + "_" + mName;

        return this;
    }

    @Override
    public InvokerInfoBuilder buildType() {
        // Fixed type codes; the process builder uses the same serviceType but sets
        // serviceExtendType to "1".
        invokeInfo.serviceType = "1";
        invokeInfo.serviceExtendType = "2";

        return this;
    }

    @Override
    public InvokerInfoBuilder buildVersion() {
        //默认版本
        String version = "1.0";
        // A missing @Service or a blank version in it both leave the 1.0 default.
        if (serviceAnnotation != null && StringUtils.isNotBlank(serviceAnnotation.version())) {
            version = serviceAnnotation.version();
        }
        invokeInfo.version = version;
        return this;
    }

    @Override
    public InvokerInfoBuilder buildProtocol() {
        //默认协议
        String protocol = "socket";
        // The protocol comes from @ServiceAttributes on the interface when set and not blank,
        // otherwise socket.
        if (attributes != null && StringUtils.isNotBlank(attributes.protocol())) {
            protocol = attributes.protocol();
        }
        invokeInfo.procotol = protocol;

        return this;
    }

    @Override
    public InvokerInfoBuilder buildParams(ParameterNameUtils.ServiceParamKeys paramKeys) {
        Class<?>[] pTypes = invokeInfo.method.getParameterTypes();
        InvokerDiscoverApi.ParamMetaData[] inParamMetaDatas = new InvokerDiscoverApi
                .ParamMetaData
                [pTypes.length];

        // Meta objects are taken from paramKeys by zero-based position and filled in place, while
        // paramIndex is one-based, so a (String, int) method gets indices 1 and 2; a method with
        // no parameters yields an empty array.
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
        // For a void method getReturnType yields void.class, not null, so this records "void" with
        // needReturn false.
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
    public CsvInvokeInfoBuilder buildBeanKey(String mode) {
        // The mode is matched ignoring case, so Spring or SPRING also take this branch; e.g. impl
        // class OrderSVImpl gives orderSVImpl, while any other mode, null included, uses the
        // interface's canonical name.
        if ("spring".equalsIgnoreCase(mode)) {
            //xml 或 注解 的spring模式 默认使用实现类的首字母小写的类名
            invokeInfo.beanKey = StringUtils.firstLower(invokeInfo.implClass.getSimpleName());
        } else {
            //csf 注解  默认使用接口的全路径
            invokeInfo.beanKey = invokeInfo.interfaceClass.getCanonicalName();
        }
        return this;
    }
}
