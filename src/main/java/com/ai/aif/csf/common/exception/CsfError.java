/*
 * Lists the CSF error codes, each pairing a fixed code string with a MessageFormat template whose
 * {0} and {1} placeholders CsfException fills from its argument array.
 */
package com.ai.aif.csf.common.exception;

/**
 * CSF错误码，每个错误带编码和消息模板（MessageFormat格式，{0}起为参数）
 */
public enum CsfError {
    SERVER_SERVICE_BASEINFO_EMPTY("CSF-0001", "服务端没有找到服务{0}的基本信息"),
    /**
     * Takes two arguments in order: {0} is the tenant and {1} is the center.
     */
    NO_USABLE_TENANT_CLUSTER_ADDRESSES("CSF-0002", "租户{0}下没有找到中心{1}的可用集群地址"),
    CSF_MODULE_NO_TENANT_ERROR("CSF-0003", "服务路由器中没有租户{0}"),
    /**
     * The template has no placeholders, so the argument-less CsfException constructor fits it.
     */
    SERVER_REGISTRER_WITHOUT_URL_ERROR("CSF-0004", "服务端注册缺少注册地址，请检查中心、集群、主机地址和端口配置"),
    INVALID_GROUP_NUM("CSF-0005", "集群下非跨中心、非灰度的分组数量应为1，实际为{0}"),
    GROUP_NOT_EXIST("CSF-0006", "集群分组{0}不存在"),
    EMPTY_REGISTER_URL("CSF-0007", "注册地址为空"),
    CLUSTER_NOT_EXIST("CSF-0008", "集群{0}不存在"),
    /**
     * {0} is the service and {1} is the requested version.
     */
    CLIENT_SERVICE_VERSION_ERROR("CSF-0009", "服务{0}没有与版本{1}匹配的主版本"),
    CLASS_NOT_IMPL_INTERFACE("CSF-0010", "类{0}没有实现接口{1}"),
    CLASS_NOT_FOUND("CSF-0011", "类{0}不存在"),
    CLASS_INSTANCE_ERROR("CSF-0012", "类{0}实例化失败"),
    MODULE_NOT_ACTIVE("CSF-0013", "没有生效的{0}类型模块");

    private final String code;

    private final String message;

    CsfError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
