/*
 * Gray-release routing catalog that reuses AbsRouteCatalog's behavior unchanged.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.policies.gray;

import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.AbsRouteCatalog;
import com.ai.aif.csf.servicerouter.config.RouterEnvConfig;

/**
 * 灰度发布
 *
 */
public class ServRouteGrayCatalog extends AbsRouteCatalog {
	/**
	 * Only fixes the watched node to <root><tenant>/<centerCode>/policies/gray.
	 */
	public ServRouteGrayCatalog(String centerCode, String tenant) {
		super(centerCode, RouterEnvConfig.getZkRootPath() + tenant + "/" + centerCode + "/policies/gray",tenant);
	}
}
