package com.ai.aif.csf.api.client.service.info.fetcher;

/**
 * 客户端取到的服务信息
 */
public interface ClientServiceInfoBean {
}
