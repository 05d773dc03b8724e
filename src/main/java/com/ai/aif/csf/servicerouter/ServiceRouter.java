/*
 * Static entry point for service routing. It holds one shared ZooKeeper client built from the name
 * server config, starts and stops registration, and resolves service info by checking the center
 * derived from the service code first and then every center of the current tenant. Host lists and
 * SLA levels are delegated to the NameServer module. The catalog classes call getClient while
 * building their watch engines, so whichever side runs first creates the client.
 */
package com.ai.aif.csf.servicerouter;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.TenantUtil;
import com.ai.aif.csf.config.common.named.CfgNameServerZK;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.servicerouter.catelog.TenantCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.CenterCatalog;
import com.ai.aif.csf.servicerouter.common.NameServer;
import com.ai.aif.csf.servicerouter.common.RouterInfo;
import com.ai.aif.csf.servicerouter.monitor.fetcher.ServerNodeInfoFetcher;
import com.ai.aif.csf.servicerouter.naming.rule.ServiceCodeRule;
import com.ai.aif.csf.servicerouter.register.RegisterManager;
import com.ai.aif.csf.servicerouter.utils.ServiceInfo;
import com.ai.aif.csf.zookeeper.client.URL;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对外统一入口
 * 
 */
public class ServiceRouter {

    private static transient Log LOGGER = LogFactory.getLog(ServiceRouter.class);
    
    public static ZkClient getClient() {
        // The first call builds the client and later calls return the same instance.
        return ClientResourceHolder.getInstance().getClient();
    }

    /**
     * Lazily created holder that uses double-checked locking and is published only after init has
     * run.
     */
    private static class ClientResourceHolder {

        private static volatile ClientResourceHolder INSTANCE = null;

        private static Object INSTANCE_LOCKER = new Object();

        private ZkClient client;

        public static ClientResourceHolder getInstance() {
            if (INSTANCE == null) {
                synchronized (INSTANCE_LOCKER) {
                    if (INSTANCE == null) {
                        ClientResourceHolder t = new ClientResourceHolder();
                        t.init();
                        INSTANCE = t;
                    }
                }
            }
            return INSTANCE;
        }

        private void init() {
            
            CfgNameServerZK cfg = XConfig.get(CfgNameServerZK.class);

            // With ACL auth enabled, a Passport holding the configured user and password is added
            // to the connection settings; otherwise the same settings are used without
            // credentials.
            if (cfg.zkAclAuth()) {
                Passport passport = new Passport(cfg.zkUserName(), cfg.zkPassWord());
                client = ZkClientHolder
                        .getInstance(cfg.zkServerList(), cfg.zkTimeout(), cfg.zkSessionTimeout(),
                                cfg.zkRetryTimes(), cfg.zkRetrySleepMs(), passport);
            }
            else {
                client = ZkClientHolder
                        .getInstance(cfg.zkServerList(), cfg.zkTimeout(), cfg.zkSessionTimeout(),
                                cfg.zkRetryTimes(), cfg.zkRetrySleepMs());
            }
        }

        public ZkClient getClient() {
            return client;
        }
    }
    
    public static void register() throws Exception {
        RegisterManager.getInstance().start();
    }
    
    public static void unRegister() throws Exception {
        RegisterManager.getInstance().stop();
    }
    
    /**
     * Returns null when no center of the tenant knows the service and version; e.g. a code that
     * maps to center "crm" but is missing there still gets found in any other tenant center.
     */
    public static ServiceInfo getServiceInfo(String serviceCode, String version) throws CsfException {
        
        String centerCode = ServiceCodeRule.getCenterByServiceCode(serviceCode);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("根据服务编码:" + serviceCode + "获取到的中心编码为:" + centerCode);
        }
        
        ServiceInfo rtn = null;
        // Can throw CsfException with CSF_MODULE_NO_TENANT_ERROR when the current tenant is not
        // cached in TenantCatalog.
        CenterCatalog center = getCenter(centerCode);
        if (center != null) {
            rtn = center.getServicesCatalog().getServiceInfo(serviceCode, version);
        }
        
        // A miss in the derived center triggers the full scan, which visits that center again.
        return rtn != null ? rtn : iterateAllCenters(serviceCode, version);
    }

    private static ServiceInfo iterateAllCenters(String serviceCode, String version)
            throws CsfException {
        ServiceInfo rtn = null;
        final Collection<CenterCatalog> centers = TenantCatalog.getInstance().getCenters(TenantUtil.getTenant());
        // The first center in the collection's order that returns a non-null result wins.
        for (CenterCatalog center : centers) {
            rtn = center.getServicesCatalog().getServiceInfo(serviceCode, version);
            if (rtn != null) {
                break;
            }
        }
        
        return rtn;
    }
    
    public static CenterCatalog getCenter(String centerCode) throws CsfException {
        return getCenter(TenantUtil.getTenant(), centerCode);
    }

    public static CenterCatalog getCenter(String tenant, String centerCode) throws CsfException {
        return TenantCatalog.getInstance().getCenter(TenantUtil.getTenant(), centerCode);
    }

    public List<URL> fetchAllCenterHosts(){
        return ServerNodeInfoFetcher.fetchAllCenterHosts();
    }

	/**
	 * 获取HostList
	 * @param tenant 租户
	 * @param centerCode 中心编码
	 * @param isCrossCenter 是否跨中心
	 * @param routerInfo 路由信息
	 */
	public static List<URL> getHostList(final String tenant, final String centerCode, final boolean isCrossCenter,
			RouterInfo routerInfo) throws CsfException {
		// The NameServer is looked up on each call, and a CsfException from the lookup propagates
		// here, unlike in getSlaLevel.
		NameServer nameServer = ModuleManager.get(NameServer.class);
		return nameServer.getHostList(tenant, centerCode, isCrossCenter, routerInfo);
	}

	/**
	 * 获取sla级别，失败时返回0
	 * @param centerCode
	 */
	public static int getSlaLevel(String centerCode) {
		NameServer nameServer;
		// Only CsfException is caught and logged, so a returned 0 can mean either a real level or
		// a failed lookup, while other exceptions still propagate.
		try {
			nameServer = ModuleManager.get(NameServer.class);
			return nameServer.getSlaLevel(centerCode);
		} catch (CsfException e) {
			LOGGER.error("获取sla信息失败！", e);
		}

		return 0;
	}
}
