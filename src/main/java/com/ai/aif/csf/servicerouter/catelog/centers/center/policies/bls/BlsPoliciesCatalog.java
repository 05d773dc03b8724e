/*
 * Keeps this center's load-balancing rule in step with the child nodes under
 * <root><tenant>/<centerCode>/policies/bls. A ChildrenChangedEngine on that path passes the
 * current child names to refreshChildren, which parses each into a CsfSrvBlsRule and swaps a
 * freshly built map into lbsClusterCache. getLbs calls the inherited start() and reads whatever
 * map is published; closeOnce stops the watcher and empties that map.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.policies.bls;

import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.common.CsfSrvBlsRule;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.URL;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 负载策略管理
 *
 */
public class BlsPoliciesCatalog extends AbsCatalog {
	private static transient Log LOGGER = LogFactory.getLog(BlsPoliciesCatalog.class);

	private final ChildrenChangedEngine childrenChangedEngine;
	/**
	 * Keyed by center code; the whole map is replaced by reference on each refresh, so readers
	 * never see a half-built one.
	 */
	protected final AtomicReference<Map<String/** 逻辑中心 */,
			CsfSrvBlsRule>> lbsClusterCache = new AtomicReference<Map<String /* 逻辑中心 */, CsfSrvBlsRule>>(
					new ConcurrentHashMap<String, CsfSrvBlsRule>());

	public BlsPoliciesCatalog(String centerCode, String tenant) {
		this(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/policies/bls", tenant);
	}

	protected BlsPoliciesCatalog(String centerCode, String path, String tenant) {
		super(centerCode, path);
		this.childrenChangedEngine = new ChildrenChangedEngine(this.path, ServiceRouter.getClient(),
				new ChildrenChangedEngine.IChildrenRefresher() {
					@Override
					public void refresh(String path, List<String> newChildrenList, boolean isInit) {
						BlsPoliciesCatalog.this.refreshChildren(newChildrenList);
					}
				});
	}

	/**
	 * Every rule goes in under this catalog's own centerCode, so with several children the last
	 * one in the list wins and the map holds at most one entry. An empty child list publishes an
	 * empty map; a failure while parsing is logged and leaves the previous map published.
	 */
	protected void refreshChildren(List<String> newList) {
		try {
			Map<String, CsfSrvBlsRule> newMap = new ConcurrentHashMap<String, CsfSrvBlsRule>();
			if (RouterUtils.isEmpty(newList)) {
				lbsClusterCache.set(newMap);
				return;
			}

			for (String one :  newList) {
				LOGGER.debug("blance:"+one);
				URL url = URL.valueOf( RouterUtils.makesureStartWith(one , "/"));
				CsfSrvBlsRule srvBls = new CsfSrvBlsRule(url);
				appendMapping(newMap, centerCode, srvBls);
			}
			lbsClusterCache.set(newMap);
		} catch (Throwable t) {
			LOGGER.error("refresh " + path + " error", t);
		}
	}

	private void appendMapping(Map<String, CsfSrvBlsRule> newMap, String key, CsfSrvBlsRule srvBls) {
			newMap.put(key, srvBls);
	}

	@Override
	protected void initOnce() {
		this.childrenChangedEngine.start();
	}

	@Override
	protected void closeOnce() throws IOException {
		this.childrenChangedEngine.close();
		this.lbsClusterCache.get().clear();
	}

	public CsfSrvBlsRule getLbs(String centerCode) {
		this.start();
		// Returns null for any code other than the one this catalog was built with, and while no
		// rule node exists.
		return lbsClusterCache.get().get(centerCode);
	}
}
