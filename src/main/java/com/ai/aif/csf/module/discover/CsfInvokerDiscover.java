/*
 * Serves invoker lookups from a CsfInvokerInfoCache that doStart builds from the CSF discovery
 * configuration. The lookup, lookupAll and toUrls methods read that cache, so doStart has to run
 * before them; the cache field is null until then. Authorization, degrade and metadata lookups
 * return null, and system control is a new CsfSysControlImpl per call.
 */
package com.ai.aif.csf.module.discover;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.discover.CfgCsfDiscover;
import com.ai.aif.csf.configure.annotation.XDescription;
import com.ai.aif.csf.configure.annotation.XModuleConfig;
import com.ai.aif.csf.module.discover.bean.CsfSysControlImpl;
import com.ai.aif.csf.module.discover.cache.CsfInvokerInfoCache;
import com.ai.aif.csf.module.discover.config.CsfDiscoverModuleAutoConfig;
import com.ai.aif.csf.module.discover.helper.ServiceUrlHelper;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;
import com.ai.aif.csf.zookeeper.client.URL;

import java.util.List;
import java.util.Map;

@XModuleConfig(CsfDiscoverModuleAutoConfig.class)
@XDescription("服务自动发现注册")
public class CsfInvokerDiscover implements InvokerDiscoverApi {

	private CfgCsfDiscover cfg;
	private CsfInvokerInfoCache cache;

	public CsfInvokerDiscover(CfgCsfDiscover cfg) {
		this.cfg = cfg;
	}

	@Override
	public ServiceInvokeInfo lookup(String serviceCode, String version) throws CsfException {
		// Only the service code reaches the cache; the requested version does not affect the
		// result.
		return cache.getServiceInvokeInfo(serviceCode);
	}

	@Override
	public Map<String, ServiceInvokeInfo> lookupAll() throws CsfException {
		return cache.getAll();
	}

	@Override
	public List<AuthBean> lookAuth(String serviceCode, String version) throws CsfException {
		return null;
	}

	@Override
	public DegradeValue lookDegrade(String serviceCode, String version) throws CsfException {
		return null;
	}

	@Override
	public SysControl lookSysContrl(String serviceCode, String version) throws CsfException {
		return new CsfSysControlImpl(serviceCode);
	}

	@Override
	public ServiceMetaXml lookMeta(String serviceCode) throws CsfException {
		return null;
	}

	@Override
	public List<URL> toUrls() throws CsfException {
		// URLs are built from the cache contents at the moment of the call.
		return ServiceUrlHelper.toUrls(cache.getAll());
	}

	/**
	 * Calling it again builds and initializes a new cache that replaces the old one.
	 */
	public void doStart() throws Exception {
		cache = new CsfInvokerInfoCache(cfg);
		cache.init();
	}

}
