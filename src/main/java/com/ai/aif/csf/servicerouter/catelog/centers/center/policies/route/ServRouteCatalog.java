/*
 * Service version routing catalog that reuses AbsRouteCatalog's behavior unchanged.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.policies.route;

import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.AbsRouteCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;

/**
 * Description :服务版本路由管理
 *
 */
public class ServRouteCatalog extends AbsRouteCatalog {
	/**
	 * Only fixes the watched node to <root><tenant>/<centerCode>/policies/route.
	 */
	public ServRouteCatalog(String centerCode, String tenant) {
	    super(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/policies/route",tenant);
	}
}
