/*
 * Follows the same pattern as the load-balancing catalog for SLA rules: a ChildrenChangedEngine on
 * <root><tenant>/<centerCode>/policies/sla passes the current child names to refreshChildren,
 * which parses each into a CsfSrvSlaRule and swaps a new map into slaClusterCache. getSla calls
 * the inherited start() and reads the published map; closeOnce stops the watcher and clears it.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.policies.sla;

import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.common.CsfSrvSlaRule;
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
 * sla 策略管理
 *
 */
public class SlaPoliciesCatalog extends AbsCatalog {
	private static transient Log LOGGER = LogFactory.getLog(SlaPoliciesCatalog.class);

	private final ChildrenChangedEngine childrenChangedEngine;
	/**
	 * Replaced as a whole on each refresh and keyed only by this catalog's centerCode.
	 */
	protected final AtomicReference<Map<String/** 逻辑中心 */,
	CsfSrvSlaRule>> slaClusterCache = new AtomicReference<Map<String /* 逻辑中心 */, CsfSrvSlaRule>>(
					new ConcurrentHashMap<String, CsfSrvSlaRule>());

	public SlaPoliciesCatalog(String centerCode, String tenant) {
		this(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/policies/sla", tenant);
	}

	/**
	 * Lets a subclass watch another path; the watcher is only created here and is started in
	 * initOnce.
	 */
	protected SlaPoliciesCatalog(String centerCode, String path, String tenant) {
		super(centerCode, path);
		this.childrenChangedEngine = new ChildrenChangedEngine(this.path, ServiceRouter.getClient(),
				new ChildrenChangedEngine.IChildrenRefresher() {
					@Override
					public void refresh(String path, List<String> newChildrenList, boolean isInit) {
						SlaPoliciesCatalog.this.refreshChildren(newChildrenList);
					}
				});
	}

	/**
	 * An empty child list publishes an empty map. Because each rule is stored under centerCode,
	 * two children give one entry holding the later rule. Any throwable is logged and the old map
	 * stays in place, since set runs only after the loop completes.
	 */
	protected void refreshChildren(List<String> newList) {
		try {
			Map<String, CsfSrvSlaRule> newMap = new ConcurrentHashMap<String, CsfSrvSlaRule>();
			if (RouterUtils.isEmpty(newList)) {
				slaClusterCache.set(newMap);
				return;
			}

			for (String one :  newList) {
				LOGGER.debug("blance:"+one);
				URL url = URL.valueOf( RouterUtils.makesureStartWith(one , "/"));
				CsfSrvSlaRule srvSla = new CsfSrvSlaRule(url);
				appendMapping(newMap, centerCode, srvSla);
			}
			slaClusterCache.set(newMap);
		} catch (Throwable t) {
			LOGGER.error("refresh " + path + " error", t);
		}
	}

	private void appendMapping(Map<String, CsfSrvSlaRule> newMap, String key, CsfSrvSlaRule srvSla) {
		newMap.put(key, srvSla);
	}

	@Override
	protected void initOnce() {
		this.childrenChangedEngine.start();
	}

	@Override
	protected void closeOnce() throws IOException {
		this.childrenChangedEngine.close();
		this.slaClusterCache.get().clear();
	}

	public CsfSrvSlaRule getSla(String centerCode) {
		this.start();
		// Null for a code other than this catalog's own, or when no rule node exists.
		return slaClusterCache.get().get(centerCode);
	}
}
