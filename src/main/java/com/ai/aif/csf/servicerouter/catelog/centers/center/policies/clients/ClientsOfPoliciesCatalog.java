/*
 * Tracks which application clusters the running client belongs to for one center, read from the
 * child nodes under <root><tenant>/<centerCode>/policies/clients. A ChildrenChangedEngine hands
 * the current child names to refreshChildren, which keeps only entries whose client name equals
 * this process's server name or whose pattern matches it. The matching cluster names are published
 * under a single key built from server name and center code, and getClusterName starts the catalog
 * and rebuilds that same key to look the list up.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.policies.clients;

import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.pattern.Patterns;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.URL;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 客户端集群策略管理
 *
 */
public class ClientsOfPoliciesCatalog extends AbsCatalog {
	private static transient Log LOGGER = LogFactory.getLog(ClientsOfPoliciesCatalog.class);

	private final ChildrenChangedEngine childrenChangedEngine;
	/**
	 * Holds at most one key, serverName_centerCode for this process; the map is swapped as a whole
	 * on refresh.
	 */
	protected final AtomicReference<Map<String /* 客户端名称_逻辑中心 */,
			List<String>>> clientClusterCache = new AtomicReference<Map<String /* 客户端名称_逻辑中心 */, List<String>>>(
					new ConcurrentHashMap<String, List<String>>());

	public ClientsOfPoliciesCatalog(String centerCode, String tenant) {
		this(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/policies/clients", tenant);
	}

	protected ClientsOfPoliciesCatalog(String centerCode, String path, String tenant) {
		super(centerCode, path);
		this.childrenChangedEngine = new ChildrenChangedEngine(this.path, ServiceRouter.getClient(),
				new ChildrenChangedEngine.IChildrenRefresher() {
					@Override
					public void refresh(String path, List<String> newChildrenList, boolean isInit) {
						ClientsOfPoliciesCatalog.this.refreshChildren(newChildrenList);
					}
				});
	}
	protected void refreshChildren(List<String> newList) {
		try {
			Map<String, List<String>> newMap = new ConcurrentHashMap<String, List<String>>();
			// The new map is published only when empty or fully parsed, so during a refresh and
			// after a failure partway through, readers keep the old one.
			if (RouterUtils.isEmpty(newList)) {
				this.clientClusterCache.set(newMap); // 无子节点则清空
				return;
			}

			// The key is fixed for the whole refresh, so every matching child adds to one list;
			// for example server "order" and center "c1" give "order_c1".
			String curClientName = ServerNameUtils.getServerName();
			String currentKey = curClientName + "_" + this.centerCode;
			for (String one : newList) {
				// Each child name is a URL whose path is the client name or pattern and whose
				// appcluster parameter is the cluster.
				URL url = URL.valueOf(RouterUtils.makesureStartWith(one , "/"));
				String clientName = url.getPath();
				String clusterName = url.getParameter("appcluster");

				if (StringUtils.equals(clientName, curClientName)) { // 直接equals,则加入
					appendMapping(newMap, currentKey, clusterName);
					continue;
				}

				// Not an exact match, so the client name is treated as a pattern and tried against
				// this process's name.
				Patterns.PatternHolder holder = Patterns.patternHolder(clientName);
				if (holder.findIn(curClientName)) {
					appendMapping(newMap, currentKey, clusterName);
				}
			}
			
			this.clientClusterCache.set(newMap);
		} catch (Throwable t) {
			LOGGER.error("refresh " + path + " error", t);
		}
	}

	/**
	 * Lists are only changed while still private to the refresh; a cluster named by two matching
	 * children appears twice.
	 */
	private void appendMapping(Map<String, List<String>> newMap, String key, String clusterName) {
		if (newMap.containsKey(key)) {
			newMap.get(key).add(clusterName);
		} else {
			List<String> list = new ArrayList<String>();
			list.add(clusterName);
			newMap.put(key, list);
		}
	}

	@Override
	protected void initOnce() {
		this.childrenChangedEngine.start();
	}

	@Override
	protected void closeOnce() throws IOException {
		this.childrenChangedEngine.close();
		this.clientClusterCache.get().clear();
	}

	public List<String> getClusterName(String centerCode) {
		this.start();
		// Uses the server name at call time, so it must equal the one used during refresh; returns
		// null when no child matched or the code is not this catalog's.
		String keyFix = ServerNameUtils.getServerName() + "_" + centerCode;
		return clientClusterCache.get().get(keyFix);
	}
}
