/*
 * Watches one route-rule path and answers which clusters, and which group (normal or gray), a
 * request should go to. Each child node is parsed into a CsfSrvRouteRule and sorted by
 * refreshChildren into caches. Fixed client routes hold clusters chosen for this process.
 * Parameter rules and gray rules are keyed by service or center code. A per-service merge cache
 * starts empty. routeCluster combines the fixed routes with the request-matched rules; on a cache
 * miss, initServiceCodeRule builds and stores the service's merged rule list. routeGroup tests
 * gray rules. Both routeCluster and routeGroup decide matches through isMatchRule.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.policies;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.common.CsfSrvRouteRule;
import com.ai.aif.csf.servicerouter.common.RouterInfo;
import com.ai.aif.csf.servicerouter.constants.RouterConstants;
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

public abstract class AbsRouteCatalog extends AbsCatalog {
    private static transient Log LOGGER = LogFactory.getLog(AbsRouteCatalog.class);

    /**
     * Calls refreshChildren with the full current child list on every change of the watched path.
     */
    protected final ChildrenChangedEngine childrenChangedEngine;
    // 客户端固定路由列表
    protected final AtomicReference<List<String>> clientRouteCache = new AtomicReference<List<String>>(
            new ArrayList<String>());
    // 参数路由规则列表
    protected final AtomicReference<Map<String, List<CsfSrvRouteRule>>> paramRouteCache = new AtomicReference<Map<String, List<CsfSrvRouteRule>>>(
            new ConcurrentHashMap<String, List<CsfSrvRouteRule>>());
    // 服务路由规则列表
    protected final AtomicReference<Map<String, List<CsfSrvRouteRule>>> serviceRouteCache = new AtomicReference<Map<String, List<CsfSrvRouteRule>>>(
            new ConcurrentHashMap<String, List<CsfSrvRouteRule>>());
    // 灰度规则列表
    protected final AtomicReference<Map<String, List<CsfSrvRouteRule>>> grayRouteCache = new AtomicReference<Map<String, List<CsfSrvRouteRule>>>(
            new ConcurrentHashMap<String, List<CsfSrvRouteRule>>());

    public AbsRouteCatalog(String centerCode, String path, String tenant) {
        super(centerCode, path);
        this.childrenChangedEngine = new ChildrenChangedEngine(this.path,
                ServiceRouter.getClient(), new ChildrenChangedEngine.IChildrenRefresher() {
                    @Override
                    public void refresh(String path, List<String> newChildrenList, boolean isInit) {
                        refreshChildren(newChildrenList);
                    }
                });
        this.start();
    }

    /**
     * The new caches are filled first and published together at the end, so readers see the old
     * rules or the new ones, never a partly filled map. A child that fails to parse is logged and
     * skipped.
     */
    protected void refreshChildren(List<String> newList) { // 子目录刷新回调
        try {
            // 客户端固定路由列表
            List<String> clientRoute = new ArrayList<String>();
            // 参数路由列表
            Map<String, List<CsfSrvRouteRule>> paramRoute = new ConcurrentHashMap<String, List<CsfSrvRouteRule>>();
            // 服务路由列表
            Map<String, List<CsfSrvRouteRule>> srvRouteMap = new ConcurrentHashMap<String, List<CsfSrvRouteRule>>();
            // 灰度路由列表
            Map<String, List<CsfSrvRouteRule>> grayMap = new ConcurrentHashMap<String, List<CsfSrvRouteRule>>();
            if (RouterUtils.isEmpty(newList)) {
                newList = new ArrayList<String>();
            }
            for (String one : newList) {
                try {
                    // Child names get a leading "/" before being parsed as URLs.
                    URL url = URL.valueOf(RouterUtils.makesureStartWith(one, "/"));
                    String paramType = url.getParameter("paramType");
                    CsfSrvRouteRule srvRoute = new CsfSrvRouteRule(url);
                    // Gray-cluster rules (scene "0") go into the gray map and then also go on into
                    // the client or parameter handling below.
                    if (RouterConstants.ServiceRouteSence.GRAY_CLUSTER.equals(srvRoute.getRouteSence())) {// 对灰度规则进行特殊处理
                        String code = srvRoute.getSrvCode();
                        if (StringUtils.isEmpty(code) || "null".equalsIgnoreCase(code)) {
                            // 取最后一个下划线之后的部分作为服务编码
                            code = srvRoute.getmServiceCode();
                            // Example: an mServiceCode of "crm_order_query" gives "query"; a value
                            // without an underscore is used whole.
                            if (code.indexOf("_") > -1) {
                                code = code.substring(code.lastIndexOf("_") + 1);
                            }
                        }
                        appendParamMapping(grayMap, code, srvRoute);
                    }
                    // Gray-group rules (scene "4") are gray-only and skip all further handling.
                    if (RouterConstants.ServiceRouteSence.GRAY_GROUP.equals(srvRoute.getRouteSence())) { // 场景4只放入灰度规则
                        String code = srvRoute.getSrvCode();
                        if (StringUtils.isEmpty(code) || "null".equalsIgnoreCase(code)) {
                            // 取最后一个下划线之后的部分作为服务编码
                            code = srvRoute.getmServiceCode();
                            if (code.indexOf("_") > -1) {
                                code = code.substring(code.lastIndexOf("_") + 1);
                            }
                        }
                        appendParamMapping(grayMap, code, srvRoute);
                        continue;
                    }
                    // "D" rules are matched against this process, not against the request, so they
                    // are resolved once per refresh.
                    boolean match = false;
                    if ("D".equalsIgnoreCase(paramType)) { // 可执行客户端参数方式
                        // 参数KEY
                        String paramKey = url.getParameter("paramKey");
                        // 参数VALUE
                        String paramValue = url.getParameter("paramValue");
                        String clientValue = ServerNameUtils.getServerName();
                        if ("csf.client.name".equals(paramKey)) {
                            clientValue = ServerNameUtils.getServerName();
                            // 直接匹配成功
                            if (StringUtils.equals(clientValue, paramValue)) {
                                match = true;
                            } else {
                                Patterns.PatternHolder holder = Patterns.patternHolder(paramValue);
                                if (holder.findIn(clientValue) /* 正则匹配 */) {
                                    match = true;
                                }
                            }
                        } else { // 指定系统属性参数
                            // Any other key is read as a JVM system property. If the property is
                            // missing, the rule matches only when its paramValue is also null.
                            clientValue = System.getProperty(paramKey);
                            if (StringUtils.equals(clientValue, paramValue)) {
                                match = true;
                            } else if (clientValue != null) {
                                Patterns.PatternHolder holder = Patterns.patternHolder(paramValue);
                                if (holder.findIn(clientValue)) {
                                    match = true;
                                }
                            }
                        }
                        if (match) {
                            // Only the destination cluster is kept, once per cluster name.
                            appendClientMapping(clientRoute, srvRoute.getDestCluster());
                        }
                        // "D" rules never enter the parameter map, whether they matched or not.
                        continue;
                    }
                    String code = srvRoute.getSrvCode();
                    if (StringUtils.isEmpty(code) || "null".equalsIgnoreCase(code)) {
                        // 取最后一个下划线之后的部分作为服务编码
                        code = srvRoute.getmServiceCode();
                        if (code.indexOf("_") > -1) {
                            code = code.substring(code.lastIndexOf("_") + 1);
                        }
                    }
                    // All remaining rules, such as types "B" and "S", are stored under their
                    // service or derived code.
                    appendParamMapping(paramRoute, code, srvRoute);
                } catch (Exception e) {
                    LOGGER.error("refresh " + path + " child " + one + " error", e);
                }
            }
            this.grayRouteCache.set(grayMap);
            // Replacing serviceRouteCache drops every per-service merge built from the old
            // parameter rules; the lock keeps a merge from mixing old and new rules.
            synchronized (this.serviceRouteCache) {
                this.paramRouteCache.set(paramRoute);
                this.serviceRouteCache.set(srvRouteMap);
            }
            // Set last and outside the lock, since routeCluster reads it independently of the rule
            // maps.
            this.clientRouteCache.set(clientRoute);
        } catch (Throwable t) {
            LOGGER.error("refresh " + path + " error", t);
        }
    }

    /**
     * Keeps first-seen order and drops duplicate cluster names.
     */
    private void appendClientMapping(List<String> list, String route) {
        if (!list.contains(route)) {
            list.add(route);
        }
    }

    /**
     * Rules under one key keep the order in which their children were listed.
     */
    private void appendParamMapping(Map<String, List<CsfSrvRouteRule>> newMap, String key,
            CsfSrvRouteRule route) {
        if (newMap.containsKey(key)) {// 已有则扩展
            newMap.get(key).add(route);
        } else {// 无则新增
            List<CsfSrvRouteRule> list = new ArrayList<CsfSrvRouteRule>();
            list.add(route);
            newMap.put(key, list);
        }
    }

    @Override
    protected void initOnce() {
        // 启动监听
        this.childrenChangedEngine.start();
    }

    @Override
    protected void closeOnce() throws IOException {
        this.childrenChangedEngine.close();
    }

    /**
     * Center-level rules come first. Service-level rules then replace any equal center-level ones
     * and are appended after them. Example: center [r1, r2] and service [r2, r3] give [r1, r2,
     * r3], with r2 taken from the service list. The result is stored even when empty, so later
     * calls for this service skip the merge. Holding the lock keeps refreshChildren from swapping
     * the maps between the read and the store.
     */
    private void initServiceCodeRule(List<CsfSrvRouteRule> serviceRouteList, RouterInfo routerInfo) {
        synchronized (this.serviceRouteCache) {
            // 1.中心编码对应的多租户参数规则
            List<CsfSrvRouteRule> mserviceParamRouteList = this.paramRouteCache.get().get(
                    routerInfo.getCentercode());
            if (mserviceParamRouteList != null && !mserviceParamRouteList.isEmpty()) {
                serviceRouteList.addAll(mserviceParamRouteList);
            }
            // 2.服务编码对应的的路由规则
            List<CsfSrvRouteRule> srvParamRouteList = this.paramRouteCache.get().get(
                    routerInfo.getServicecode());
            if (srvParamRouteList != null && !srvParamRouteList.isEmpty()) {
                // 同样的规则，以服务编码的为准
                serviceRouteList.removeAll(srvParamRouteList);
                serviceRouteList.addAll(srvParamRouteList);
            }
            this.serviceRouteCache.get().put(routerInfo.getServicecode(), serviceRouteList);
        }
    }

    // 参数匹配
    public List<String> routeCluster(RouterInfo routerInfo) {
        List<String> matchClusterRule = new ArrayList<String>();
        // Fixed client routes lead the result, ahead of request-matched clusters.
        if (this.clientRouteCache.get() != null && !this.clientRouteCache.get().isEmpty()) {
            matchClusterRule.addAll(this.clientRouteCache.get());
        }
        String servicecode = routerInfo.getServicecode();
        // 服务下所有规则:多租户级规则 < 服务级规则
        List<CsfSrvRouteRule> serviceRouteList = this.serviceRouteCache.get().get(servicecode);
        if (serviceRouteList == null) {
            serviceRouteList = new ArrayList<CsfSrvRouteRule>();
            // 重组服务下的路由规则
            initServiceCodeRule(serviceRouteList, routerInfo);
        }
        if (!serviceRouteList.isEmpty()) {
            for (CsfSrvRouteRule routeRule : serviceRouteList) { // 遍历规则列表
                String paramType = routeRule.getParamType();
                boolean matchRule = false; // 匹配开始
                try {
                    // Each matching rule adds its destination once, in rule order. A rule that
                    // throws is logged and skipped.
                    matchRule = isMatchRule(routerInfo, routeRule, paramType);
                    if (matchRule && !matchClusterRule.contains(routeRule.getDestCluster())) {
                        matchClusterRule.add(routeRule.getDestCluster());
                    }
                } catch (Exception e) {
                    LOGGER.error("match rule failed!" + routeRule + routerInfo);
                }
            }
        }
        return matchClusterRule;
    }

    /**
     * Returns "gray" if any gray rule matches, else "normal". The rules keyed by service code are
     * used; only when there are none are the center-code rules consulted, with no merge.
     */
    public String routeGroup(RouterInfo routerInfo) {
        // 默认是普通分组
        String group = "normal";
        if ((this.grayRouteCache.get() == null) || this.grayRouteCache.get().isEmpty()) {
            return group;
        }
        String servicecode = routerInfo.getServicecode();
        List<CsfSrvRouteRule> serviceRouteList = this.grayRouteCache.get().get(servicecode);
        if (serviceRouteList == null) {
            serviceRouteList = this.grayRouteCache.get().get(routerInfo.getCentercode());
        }
        if (serviceRouteList != null && !serviceRouteList.isEmpty()) {
            for (CsfSrvRouteRule routeRule : serviceRouteList) {
                String paramType = routeRule.getParamType();
                boolean matchRule = false;
                try {
                    matchRule = isMatchRule(routerInfo, routeRule, paramType);
                    if (matchRule) {
                        group = "gray";
                    }
                } catch (Exception e) {
                    LOGGER.error("match rule failed!" + routeRule + routerInfo);
                }
            }
        }
        return group;
    }

    /**
     * Type "B" reads the business map, falling back to the region id for REGION_ID. Type "S" reads
     * the system map. Any other type keeps the empty string as the value to compare.
     */
    private boolean isMatchRule(RouterInfo routerInfo, CsfSrvRouteRule routeRule, String paramType)
            throws CsfException {
        boolean matchRule = false;
        Object currentObj = "";
        if ("B".equals(paramType)) { // 业务级大参数匹配
            currentObj = routerInfo.getBusiMap().get(routeRule.getParamKey());
            if ("REGION_ID".equals(routeRule.getParamKey()) && currentObj == null) {
                currentObj = routerInfo.getRegionId();
            }
        } else if ("S".equals(paramType)) { // 系统级小参数匹配
            currentObj = routerInfo.getSysMap().get(routeRule.getParamKey());
        }
        String paramValue = routeRule.getParamValue();
        // A parameter absent from the request never matches. Otherwise an exact match is tried
        // first, then a pattern search through Patterns.
        if (currentObj != null) {
            String currentValue = String.valueOf(currentObj);
            if (StringUtils.equals(currentValue, paramValue)) { // 直接匹配成功
                matchRule = true;
            } else {
                Patterns.PatternHolder holder = Patterns.patternHolder(paramValue);
                if (holder.findIn(currentValue)/* 正则匹配 */) {
                    matchRule = true;
                }
            }
        }
        return matchRule;
    }
}
