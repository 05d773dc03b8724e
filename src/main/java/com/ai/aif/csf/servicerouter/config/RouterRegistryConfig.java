/*
 * Static lookups for router settings, drawing on CfgRegistry through XConfig for cluster and
 * container arguments and on RouterConfigParse for registry and common properties, with fallbacks
 * for empty values. getClusterConfig walks the app.mapping item from center to cluster. createUrl
 * turns a server name into a ZooKeeper registration path. It uses getClusterOfGroup to find the
 * cluster that owns the server's group and getCenterName to pick the center path segment.
 */
package com.ai.aif.csf.servicerouter.config;

import com.ai.aif.csf.common.utils.HostUtils;
import com.ai.aif.csf.config.server.registry.CfgRegistry;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.servicerouter.config.xml.Item;
import com.ai.aif.csf.servicerouter.config.xml.RouterConfigParse;
import com.ai.aif.csf.servicerouter.config.xml.bean.Center;
import com.ai.aif.csf.servicerouter.config.xml.bean.CenterCluster;
import com.ai.aif.csf.servicerouter.config.xml.bean.Cluster;
import com.ai.aif.csf.servicerouter.config.xml.bean.ClusterMapping;
import com.ai.aif.csf.servicerouter.config.xml.bean.Registry;
import com.ai.aif.csf.servicerouter.config.xml.bean.RegistryCenter;

import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class RouterRegistryConfig {


    private static Random random = new Random();

    private static boolean isUniformConfig = false;

    public static boolean isUniformConfig() {
    	return isUniformConfig;
    }

    public static String getCsfCenterCode(){
		return RouterConfigParse.getCommonProperty("csf.integrated.centers");
	}


	/**
	 * When the setting is null or empty, getDefaultCluster reads the same value again, finds it
	 * empty as well, and returns "defaultCluster".
	 */
	public static String getCsfCluster(){
		 String value = XConfig.get(CfgRegistry.class).getCsfCluster();
		if(StringUtils.isEmpty(value)){
			value = getDefaultCluster();
		}
		return value;
	}

	public static String getDefaultCluster(){
		 String value = XConfig.get(CfgRegistry.class).getCsfCluster();
		if(StringUtils.isEmpty(value)){
			value = "defaultCluster";
		}
    	return value;
	}


	public static String getCsfDataCenterType(){
		String value = getProperty("csf.data.center.type");
		if(StringUtils.isEmpty(value)){
			return "normal";
		}
		return value;
	}

	public static String getAppCommonArgs() {
		return getProperty("csf.app.common.args");
	}

	public static String getAppServerPath() {
		return getProperty("app.server.path");
	}
	/**
	 * Never returns null: a null or empty setting becomes the empty string.
	 */
	public static String getCsfContainerExtArgs() {
		String value = XConfig.get(CfgRegistry.class).getCsfContainerExtArgs();
		if(StringUtils.isEmpty(value)){
			value = "";
		}
		return value;
	}

	public static String getProperty(String pName) {
		return RouterConfigParse.getRegistryProperty(pName);
	}

	/**
	 * A null or empty property value yields defaultValue.
	 */
	public static String getProperty(String pName,String defaultValue) {
		String value =  RouterConfigParse.getRegistryProperty(pName);
		if(StringUtils.isEmpty(value)){
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Returns null if the app.mapping item, its cluster mapping or the center for centerCode is
	 * missing; otherwise returns whatever that center gives for clusterName.
	 */
	public static Cluster getClusterConfig(String centerCode,String clusterName) {
		Item item = RouterConfigParse.getCommonItem("app.mapping");
		if (item == null) {
			return null;
		}
		ClusterMapping cMapping = item.getcMapping();
		if (cMapping != null) {

			Center ct = cMapping.getCenter(centerCode);
			if (ct != null) {
				return ct.getCluster(clusterName);
			}
		}
		return null;
	}

	// 根据服务器名（分组名-...-c<中心>b<大区>-...）构造注册地址
	private static String createUrl(Registry registry, String serverName) {
    	String zkRootPath = RouterEnvConfig.getZkRootPath();
		StringBuilder buf = new StringBuilder(zkRootPath);
		String[] serverNames = serverName.split("-");
		int length = serverNames.length;
		String groupName = "";
		// Rejoins every segment except the last two with dashes, so "app-csf-c01-c1b2-01" gives
		// group "app-csf-c01". With fewer than three segments the group name stays empty.
		for(int i = 0; i < length; i++){
			if(i < (length -3)){
				groupName += serverNames[i] + "-";
			} else {
				if(i == (length -3)){
					groupName += serverNames[i];
				} else {
					break;
				}
			}
		}
		// A group listed under some registry cluster takes that cluster's name; otherwise the
		// group name doubles as the cluster name.
		CenterCluster cluster = getClusterOfGroup(registry,groupName);
		String clusterName = "";
		if(cluster != null){
			clusterName = cluster.getName();
		} else {
			clusterName = groupName;
		}

		// The center is the third dash segment of the cluster name, e.g. "c01" from "app-csf-c01".
		// A cluster name with fewer than three segments makes the index lookup throw.
		String centerName = getCenterName(clusterName);
		buf.append(centerName + "/clusters/");
		buf.append(clusterName +"/");
		// The second-to-last segment has the form c<center>b<district>, so "c1b2" gives center "1"
		// and district "2". It needs a 'b' after its first character, or substring throws.
		String cb = serverNames[length-2];
		int bdIndex = cb.indexOf("b");
		String centerType = cb.substring(1,bdIndex);
		// Center type "0" places the node under cross/; any other value places it under normal/.
		if("0".equals(centerType)) {
			buf.append("cross/");
		} else {
			buf.append("normal/");
		}
		buf.append(HostUtils.getCsfHostIp()+":"+HostUtils.getCsfHostPort()+"?");
		buf.append("center=");
		buf.append(cb.substring(1,bdIndex));
		buf.append("&bigdistrict=");
		buf.append(cb.substring(bdIndex+1));

		String protocol = "protocol";
		String initial = "com.bes.jndi.CtxFactory";
		// If the registry has no center under this name, the literal defaults stay; otherwise the
		// center's own properties replace both values.
		RegistryCenter regCenter = registry.getCenter(centerName);
		if(regCenter != null){
			protocol = regCenter.getProperty("protocol");
			initial = regCenter.getProperty("java.naming.factory.initial");
		}
		buf.append("&protocol=" + protocol);
		buf.append("&java.naming.factory.initial=" + initial);
		buf.append("&");
		// The result always ends with "&". "cross=Y" is added only for a matched cluster whose
		// flag is set.
		if(cluster != null){
			if(cluster.getFlag()){
				buf.append("cross").append("=").append("Y").append("&");
			}
		}
		return buf.toString();
	}

	private static String getCenterName(String clusterName) {
		String[] strs = clusterName.split("-");
		return strs[2];
	}

    /**
     * Scans centers and then their clusters in list order and returns the first cluster whose
     * getGroup finds groupName. Returns null if there is no match or a list is null.
     */
    private static CenterCluster getClusterOfGroup(Registry registry, String groupName) {
		List<RegistryCenter> centers = registry.getAllRegistryCenter();
		if(centers != null){
			for(RegistryCenter center : centers){
				List<CenterCluster> clusters = center.getAllClusters();
				if(clusters != null){
					for(CenterCluster cluster :clusters){
						if(cluster.getGroup(groupName) != null){
							return cluster;
						}
					}
				}
			}
		}
		return null;
	}


}
