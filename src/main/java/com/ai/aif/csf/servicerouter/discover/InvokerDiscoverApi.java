/*
 * Declares how the router reads service invocation settings, and the value types those reads
 * return. lookup resolves one service code and version to a ServiceInvokeInfo, lookupAll returns
 * all such entries in one map, and toUrls turns the same configuration into URL objects. The look
 * methods fetch per-service authorization conditions, degrade settings, system controls and XML
 * metadata, and the first three of them also take a center code. The interface extends IXModule
 * and is annotated with the PREPARE phase.
 */
package com.ai.aif.csf.servicerouter.discover;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.configure.auto.annotation.XPhase;
import com.ai.aif.csf.configure.auto.constant.XPhaseType;
import com.ai.aif.csf.configure.auto.module.IXModule;
import com.ai.aif.csf.zookeeper.client.URL;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 服务调用配置的发现Api， 当前实现用zk实现
 */
@XPhase(XPhaseType.PREPARE)
public interface InvokerDiscoverApi extends IXModule {
    /**
     * 获取服务调用信息，这里获取的并不是实现类，是配置的一些信息
     */
    public ServiceInvokeInfo lookup(String serviceCode, String version) throws CsfException;

    /**
     * beanKey+"."+serviceCode+"."+version
     */
    public Map<String, ServiceInvokeInfo> lookupAll() throws CsfException;

    /**
     * 配置内容转为URL的list
     */
    public List<URL> toUrls() throws CsfException;

    /**
     * Returns a list because one service in a center can have several conditions, and each
     * condition is a key, an operator and a value.
     */
    public List<AuthBean> lookAuth(String centerCode, String serviceCode)
            throws CsfException;

    public DegradeValue lookDegrade(String centerCode, String serviceCode)
            throws CsfException;

    public SysControl lookSysContrl(String centerCode, String serviceCode)
            throws CsfException;
    
    /**
     * Keyed by service code alone, unlike the three lookups above.
     */
    public ServiceMetaXml lookMeta(String serviceCode)
            throws CsfException;
    /**
     * Plain holder with public mutable fields and no checks, so any field may still be null, false
     * or zero when read.
     */
    public static class ServiceInvokeInfo {

        public String beanKey;

        public Class<?> interfaceClass;

        public Class<?> implClass;

        public Method method;

        public Method implMethod;

        public ParamMetaData[] inParamMetaDatas;

        public boolean needReturn;

        public String serviceExtendType;

        public String relatedTemplateTag;

        public String serviceType;

        public String centerCode;

        public String ownerCode;

        public String serviceCode;

        public String version;
        // 服务提供方协议
        public String procotol;

        public String returnType;

        public String sign;

        public String isReverse;

        @Override
        public String toString() {
            // Leaves out beanKey, implMethod and ownerCode. The parameter array is expanded by
            // Arrays.toString, which prints "null" for a null array.
            return "ServiceInvokeInfo [interfaceClass=" + interfaceClass
                    + ", implClass=" + implClass + ", method=" + method
                    + ", inParamMetaDatas="
                    + Arrays.toString(inParamMetaDatas) + ", needReturn="
                    + needReturn + ", serviceExtendType=" + serviceExtendType
                    + ", relatedTemplateTag=" + relatedTemplateTag
                    + ", serviceType=" + serviceType + ", centerCode="
                    + centerCode + ", serviceCode=" + serviceCode + ", version="
                    + version + ", procotol=" + procotol + ", returnType="
                    + returnType + ", isReverse=" + isReverse + ", sign="
                    + sign + "]";
        }

    }

    public static class ParamMetaData {
        public String paramKey;

        public Class<?> paramClass;

        public Category.ParamType paramType;

        public boolean nullPermitted;

        public long paramIndex;

        @Override
        public String toString() {
            return "ParamMetaData [paramKey=" + paramKey + ", paramClass="
                    + paramClass + ", paramType=" + paramType
                    + ", nullPermitted=" + nullPermitted + ", paramIndex="
                    + paramIndex + "]";
        }

    }

    /**
     * Has ten properties, each with a matching getter and setter, so implementations are
     * read-write.
     */
    public static interface DegradeValue {
        String getRemarks();

        long getId();

        String getExtC();

        String getExtB();

        String getDegradeCallback();

        Timestamp getCreateDate();

        String getStatus();

        String getServiceCode();

        String getExtA();

        Timestamp getModifyDate();

        void setRemarks(String remarks);

        void setId(long id);

        void setExtC(String extC);

        void setExtB(String extB);

        void setDegradeCallback(String degradeCallback);

        void setCreateDate(Timestamp createDate);

        void setStatus(String status);

        void setServiceCode(String serviceCode);

        void setExtA(String extA);

        void setModifyDate(Timestamp modifyDate);
    }

    /**
     * Read-only view of one authorization condition: six getters and no setters.
     */
    public static interface AuthBean {

        String getServiceCode();

        String getConditionOperator();

        String getConditionValue();

        String getRemarks();

        String getConditionKey();

        long getServiceAuthId();
        
    }

    public static interface Throughput {
        String value();
    }

    /**
     * Every accessor declares CsfException, so reading even a single limit can fail. The timeouts
     * are longs, maskEnable is a boolean and the rest are strings.
     */
    public static interface SysControl {
        String tpsLimit() throws CsfException;

        String throughput() throws CsfException;

        long BackendTimeout() throws CsfException;

        long frontendTimeout() throws CsfException;

        String balancePolicy() throws CsfException;

        String serviceCode() throws CsfException;
        
        boolean maskEnable() throws CsfException;

        String threadLimitPattern() throws CsfException;
        
        /**
         * As fields of an interface, MASK_FLAG_KEY and MASK_FLAG are public static final
         * constants.
         */
        String MASK_FLAG_KEY = "MASK_FLAG";
        String MASK_FLAG     = "Y";

    }
    
    /**
     * Pairs a service code with its metadata, held as one XML string.
     */
    public static interface ServiceMetaXml {

        String getXmlMeta();

        String getServiceCode();

    }
    
}
