/*
 * Caches, per center, the service entries listed as child nodes of
 * <root><tenant>/<centerCode>/services, grouped by service code. A DataChangedEngine watches that
 * node's data as a version string; each change calls refreshVersion, which rereads all children,
 * parses them into ServiceInfo and swaps in a new map. getServiceInfo starts the catalog and picks
 * an entry for a requested version, first by exact match, then by major version. Route rules are
 * held separately and filled through addServiceRoute.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.services;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.common.CsfSrvRouteRule;
import com.ai.aif.csf.servicerouter.common.RouterInfo;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.servicerouter.utils.ServiceInfo;
import com.ai.aif.csf.zookeeper.client.changer.engine.DataChangedEngine;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description:某个中心的服务版本信息
 *
 */
public class ServicesCatalog extends AbsCatalog {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServicesCatalog.class);
	
	private final DataChangedEngine dataChangedEngine;
	/**
	 * Last version string received from the watched node; "-1" until the first refresh.
	 */
	private final AtomicReference< String > version = new AtomicReference<String>("-1");
	/**
	 * Rule arrays per service code, written only by addServiceRoute; a second call for the same
	 * code replaces the first.
	 */
	private final ConcurrentHashMap<String,CsfSrvRouteRule[] > serviceRouteCaches = new ConcurrentHashMap<String,CsfSrvRouteRule[] >();	
	/**
	 * Raw map from service code to a List of ServiceInfo in child-list order, replaced whole on
	 * each refresh.
	 */
	private final AtomicReference< Map /* servicecode -> list of service Info*/> serviceInfoCache =
			new AtomicReference<Map>( new ConcurrentHashMap());

	public ServicesCatalog(String centerCode, String tenant) {
		super(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/services");
		this.dataChangedEngine = new DataChangedEngine( this.path ,ServiceRouter.getClient() , new DataChangedEngine.IDataRefresher() {
			@Override
			public void refresh(String path, byte[] data, boolean isInit) {
				ServicesCatalog.this.refreshVersion(CommonUtils.constructStrFromByte(data));
			}
		});
	}
	
	public void addServiceRoute(String serviceCode ,CsfSrvRouteRule[] route){
		serviceRouteCaches.put(serviceCode, route);
	}
	
	public List<String>  route(RouterInfo routerInfo) {
		List<String> serviceRouteclusterNameList = new ArrayList<String>();
		CsfSrvRouteRule[] serviceRoute = serviceRouteCaches.get(routerInfo.getServicecode());
		if(serviceRoute != null){
			LOGGER.debug("发现服务路由:"+serviceRoute);
		}
		return serviceRouteclusterNameList;
	}

	/**
	 * The version is recorded before loading, so it already reads as new while the children are
	 * fetched, and keeps the new value if loading fails. Failures are logged and rethrown as
	 * RuntimeException to the engine's callback, leaving the previous map published.
	 */
	private void refreshVersion(String newVersion) {
		String oldVersion = version.get();
		version.set(newVersion);

		try {
			LOGGER.info(this.logPrefix + "开始更新版本：" + version.get() + "的服务版本信息，上个版本：" + oldVersion);
			Map newMap = new ConcurrentHashMap();
			List<String> serviceList = ServiceRouter.getClient().getChildren(this.path);
			if(RouterUtils.isEmpty( serviceList )){
				this.serviceInfoCache.set(newMap);
				return;
			}
			
			// Child names get a leading "/" and are parsed; several entries of one service code,
			// for example two versions, share one list.
			for(String service : serviceList ){
				ServiceInfo info = ServiceInfo.valueOf( RouterUtils.makesureStartWith(service, "/"));
				List l =  (List) newMap.get(info.getServiceCode());
				if(l == null){
					l = new ArrayList();
					newMap.put(info.getServiceCode() , l);
				}
				
				l.add(info);
			}
			
			this.serviceInfoCache.set(newMap);
		} catch (Exception e) {
			LOGGER.error(this.logPrefix + "本次更新中心" + this.centerCode + "的服务信息失败", e);
			throw new RuntimeException(e);
		}

	}

	@Override
	protected void initOnce() {
		this.dataChangedEngine.start();

	}

	@Override
	protected void closeOnce() {
		this.dataChangedEngine.close();
		this.serviceInfoCache.get().clear();
	}
	
	public ServiceInfo getServiceInfo(String serviceCode, String version) throws CsfException {
		this.start();
		List<ServiceInfo> infoList = (List<ServiceInfo>)this.serviceInfoCache.get().get(serviceCode);
		if(infoList != null && infoList.size() > 0){
			//1、先完全匹配
			for(ServiceInfo info : infoList){
				if(StringUtils.equals(version, info.getVersion())){
					return info;
				}
			}
			
			//2、主版本号匹配
			for(ServiceInfo info : infoList){
				// The major version is the text before the first '.', or the whole version when it
				// has none. For example "2.1" matches a stored "2.0" through "2"; a null version
				// matches nothing.
				if(StringUtils.equals( StringUtils.substringBefore(version, "."), StringUtils.substringBefore(info.getVersion(), "."))){
					return info;
				}
			}

			// 3、本次调用的大版本没有，依然报错
			
			throw new CsfException(CsfError.CLIENT_SERVICE_VERSION_ERROR, new String[] { serviceCode, version });
		}
		
		// An unknown service code, or one with an empty list, gives null rather than the version
		// error thrown above.
		return null;
	}
}
