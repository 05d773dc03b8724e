/*
 * Builds the ZooKeeper paths under which this server registers, caches them in urls, and triggers
 * registration at start-up through ServiceRouter. Paths come from the configured mapping entries
 * whose id equals the server name. When none match, they are assembled per process center from
 * cluster settings instead. Every path ends in host:port with a query of serverName, protocol and
 * networkSegment, plus any container extra arguments.
 */
package com.ai.aif.csf.servicerouter.register;

import com.ai.aif.csf.api.common.registry.Registry;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.CsfUtils;
import com.ai.aif.csf.common.utils.HostUtils;
import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.common.utils.TenantUtil;
import com.ai.aif.csf.config.common.process.CfgProcInfo;
import com.ai.aif.csf.config.server.registry.CfgRegistry;
import com.ai.aif.csf.configure.annotation.XDescription;
import com.ai.aif.csf.configure.annotation.XModuleConfig;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.common.utils.CollectionUtils;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.config.CsfRegistryAutoConfig;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.config.RouterRegistryConfig;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XDescription("Zookeeper地址注册器")
@XModuleConfig(CsfRegistryAutoConfig.class)
public class ZookeeperRegistry implements Registry{

	private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperRegistry.class);
	
	/**
	 * Computed once at class load as the router's root path, the tenant and a trailing slash; each
	 * path built below starts with it.
	 */
	private final static String ZOOKEEPER_ROOT = RouterEnvConfig.getZkRootPath()+ TenantUtil.getTenant()+"/";
	
	private final CfgRegistry cfg;
	
	//host:port?param
	private List<String> urls=new ArrayList<String>();

	public ZookeeperRegistry(CfgRegistry cfg) {
		this.cfg=cfg;
	}
	
	/**
	 * Any registration failure is rethrown unchecked so that start-up stops; system.state is set
	 * to started only after a success.
	 */
	public void doStart() throws Exception {
		LOGGER.info("开始向服务路由器注册");
		try {
			ServiceRouter.register();
		} catch (Exception e) {
			LOGGER.error("注册失败", e);
			//如果启动出现异常要终止启动
			throw new RuntimeException("启动注册失败，应该停止启动",e);
		}
		LOGGER.info("向服务路由器注册完成");
		System.setProperty("system.state", "started");	
		LOGGER.info("系统当前状态:"+"started");
	}
	
	@Override
	public String weight() {
		return cfg.hostWeight();
	}

	@Override
	public List<String> buildUrls() throws CsfException{
		// Built only while the cache is empty, so repeated calls return the same list.
		if(urls==null || urls.isEmpty()){
			try {
				addUrl();
			} catch (Exception e) {
				// Errors are only printed; a failed build drops the urls added so far and returns an
				// empty list, and the next call tries again.
				e.printStackTrace();
				urls.clear();
			}
		}
		return urls;
	}

	/**
	 * Appends to urls without clearing it, so it must run only on an empty list, as buildUrls
	 * ensures.
	 */
	public void addUrl() throws Exception{
			String serverName = ServerNameUtils.getServerName();
			List<String> list=cfg.mapping().findPath("id", serverName);
			boolean find=false;
			String segment = HostUtils.getServerNetworkSegment();
			
			for(String centerInfo:list){
				StringBuffer buf=new StringBuffer(ZOOKEEPER_ROOT);
				buf.append(centerInfo);
				buf.append("/").append(HostUtils.getCsfHostIp());
				buf.append(":").append(HostUtils.getCsfHostPort()).append("?serverName=").append(serverName);
				buf.append("&protocol=").append(HostUtils.getHostProtocol()).append("&networkSegment="+segment);
				String containerExtArgs = RouterRegistryConfig.getCsfContainerExtArgs();
				if(StringUtils.isNotBlank(containerExtArgs)){
					buf.append("&").append(containerExtArgs);
		        }
				urls.add(buf.toString());
				find=true;
			}
			// Fallback shape: root, center, /clusters/, cluster, then normal or gray, then
			// ip:port, giving one url for each configured process center.
			if(!find){ //表示没有配置,找之前配置的
				//获取根路径
				String rootPath=ZOOKEEPER_ROOT;
				
				//centers in
				List<String> centerCodes= XConfig.get(CfgProcInfo.class).centers();
				
				//host:httpPort
				String hostIp=HostUtils.getCsfHostIp();
				String port=HostUtils.getCsfHostPort();
				
				//clusters in
				String clusters="/clusters";
				
				//cluster in
				String cluster=RouterRegistryConfig.getCsfCluster();
				
				//dataCenterType in
				String dataCenterType="normal";
				String isBlack=cfg.isGray();
				// Gray when isGray is Y or true in any letter case; anything else, including null,
				// stays normal.
				if("Y".equalsIgnoreCase(isBlack) || "true".equalsIgnoreCase(isBlack)){
					dataCenterType="gray";
				}
				
				// 获取容器配置的需要拼入url中小参数
				String containerExtArgs = RouterRegistryConfig.getCsfContainerExtArgs();
				// Any empty piece aborts the whole build with an error; clusters and
				// dataCenterType are set just above and are never empty here.
				if(StringUtils.isEmpty(rootPath) || CollectionUtils.isEmpty(centerCodes) || 
				StringUtils.isEmpty(hostIp) || StringUtils.isEmpty(port) ||
						StringUtils.isEmpty(clusters) || StringUtils.isEmpty(cluster) || StringUtils.isEmpty(dataCenterType) 
						){
					throw new CsfException(CsfError.SERVER_REGISTRER_WITHOUT_URL_ERROR);
				}
				for(String centerCode:centerCodes){
					// Each configured center code goes through CsfUtils.getCenterCode before it
					// becomes the path segment.
					String center=CsfUtils.getCenterCode(centerCode);
					String registryStr=rootPath+center+clusters+"/"+cluster+"/"+dataCenterType+"/"+hostIp+":"+port;
					StringBuilder sb = new StringBuilder();
					sb.append(registryStr).append("?"+"serverName"+"=").append(serverName);
					sb.append("&").append("protocol").append("="+HostUtils.getHostProtocol());
					sb.append("&").append("networkSegment").append("="+segment);
					if(StringUtils.isNotBlank(containerExtArgs)){
						sb.append("&").append(containerExtArgs);
			        }
					urls.add(sb.toString());
				}
			}
	}
}
