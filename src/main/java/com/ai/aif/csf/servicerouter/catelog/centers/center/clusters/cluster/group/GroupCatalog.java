/*
 * Holds the app addresses published as child nodes under one group of a cluster, and picks which
 * of them a call should use. A ChildrenChangedEngine watches the group path and passes the full
 * child list to refreshChildren on each change. refreshChildren parses each child as a URL and
 * sorts it into a map of apps per big district and into a same-segment list and an other-apps
 * list. It then publishes the three new collections through atomic references. list() reads those
 * references. The district for a request's region comes from a mapping that BigDistrictHolder
 * loads once from a properties file.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.clusters.cluster.group;

import com.ai.aif.csf.common.utils.HostUtils;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.catelog.AbsCatalog;
import com.ai.aif.csf.servicerouter.catelog.centers.center.clusters.cluster.ClusterCatalog;
import com.ai.aif.csf.servicerouter.common.RouterInfo;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;
import com.ai.aif.csf.zookeeper.client.URL;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;
import com.alibaba.fastjson.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupCatalog extends AbsCatalog {
    private static transient Log LOGGER = LogFactory.getLog(GroupCatalog.class);
    // 分组名称
    private final String groupName;
    // 子目录监听
    private final ChildrenChangedEngine childrenChangedEngine;
    // 大区模式
    private volatile boolean bigDistrictMode = false;
    // 所属集群
    private ClusterCatalog parentCluster;
    // 大区名称到app映射
    private final AtomicReference<Map<String, List<URL>>> dataCenterCache = new AtomicReference<Map<String, List<URL>>>(
            new ConcurrentHashMap<String, List<URL>>());
    // 同网段app列表
    private final AtomicReference<List<URL>> sameSegmenthostList = new AtomicReference<List<URL>>(
            new ArrayList<URL>());
    /**
     * Apps whose networkSegment differs from the client's, or every app when the client has no
     * segment set.
     */
    private final AtomicReference<List<URL>> otherhostList = new AtomicReference<List<URL>>(
            new ArrayList<URL>());
    // 如果是灰度分组
    private boolean isBlack = false;

    public GroupCatalog(String centerCode, String parentPath, String groupName,
            ClusterCatalog cluster) {
        // The node path is the parent path plus the group name, e.g. parent "/a/c1" and group
        // "gray" give "/a/c1/gray".
        super(centerCode, parentPath + "/" + groupName);
        // A group named "gray" in any letter case is marked as the gray group, which isBlack
        // reports.
        if ("gray".equalsIgnoreCase(groupName)) {
            isBlack = true;
        }
        this.parentCluster = cluster;
        this.groupName = groupName;
        // 开启监听engine
        this.childrenChangedEngine = new ChildrenChangedEngine(this.path,
                ServiceRouter.getClient(), new ChildrenChangedEngine.IChildrenRefresher() {
                    @Override
                    public void refresh(String path, List<String> newChildrenList, boolean isInit) {
                        refreshChildren(newChildrenList);
                    }
                });
        // Started at once, so its cluster learns the network segment.
        start();
    }

    /**
     * Builds all new collections locally and swaps them in at the end, so a concurrent list() sees
     * either the previous lists or the new ones.
     */
    private void refreshChildren(List<String> newList) { // App监听
        // 大区app映射
        Map<String, List<URL>> newMap = new ConcurrentHashMap<String, List<URL>>();
        // 根据网段重新刷新cache
        List<URL> sameSegmentHostList = new ArrayList<URL>();
        List<URL> otherHostList = new ArrayList<URL>();
        // With no children, all three caches are replaced by empty collections.
        if (RouterUtils.isEmpty(newList)) { // 为空清空完返回
            this.dataCenterCache.set(newMap);
            this.sameSegmenthostList.set(sameSegmentHostList);
            this.otherhostList.set(otherHostList);
            return;
        }
        for (String one : newList) {
            URL appUrl = URL.valueOf(one);
            // 进行大区过滤
            String district = appUrl.getParameter("bigdistrict");
            // The first app with a bigdistrict value switches the group into district mode. An app
            // without one is never placed in a district bucket but still goes into a segment list
            // below.
            if (!bigDistrictMode & StringUtils.isNotEmpty(district)) {
                bigDistrictMode = true;
            }
            // 进行大区分拣
            if (bigDistrictMode && StringUtils.isNotEmpty(district)) {
                List<URL> districtList = newMap.get(district);
                if (districtList == null) {
                    districtList = new ArrayList<URL>();
                    newMap.put(district, districtList);
                }
                districtList.add(appUrl);
            }
            // Every app also goes into exactly one of the two segment lists, whether or not it was
            // placed in a district bucket.
            String clientSegment = HostUtils.getClientNetworkSegment();
            if (!StringUtils.isEmpty(clientSegment)) { // 客户端指定网段
                String currentSegment = appUrl.getParameter("networkSegment");
                String segment = this.parentCluster.getServerNetworkSegment();
                if (clientSegment.equals(currentSegment)) { // app获取配置网段
                    LOGGER.debug("发现同网段app,url:" + one);
                    // The first same-segment app records its segment on the parent cluster if the
                    // cluster has none yet. The cluster only learns its segment this way.
                    if (StringUtils.isEmpty(segment)) {
                        this.parentCluster.setServerNetworkSegment(currentSegment);
                    }
                    sameSegmentHostList.add(appUrl);
                } else { // client与App所在网段不一致
                    // An app outside the client's segment is still usable, but only when no
                    // same-segment app exists.
                    LOGGER.error("发现同一集群下有不同网段的app,不优先使用，请使用-Dnetwork.segment.mark设置网段信息，app网段:"
                            + currentSegment + ",当前网段:" + clientSegment + ",url:" + one);
                    otherHostList.add(appUrl);
                }
            } else {
                LOGGER.debug("发现app,url:" + one);
                otherHostList.add(appUrl);
            }
        }
        this.dataCenterCache.set(newMap);
        this.sameSegmenthostList.set(sameSegmentHostList);
        this.otherhostList.set(otherHostList);
    }

    @Override
    protected void initOnce() {
        // 启动监听
        this.childrenChangedEngine.start();
    }

    @Override
    protected void closeOnce() throws IOException {
        this.childrenChangedEngine.close();
        this.dataCenterCache.get().clear();
        this.sameSegmenthostList.get().clear();
    }

    /**
     * Calls start() before reading the caches; in this class initOnce starts the child watch.
     */
    public List<URL> list(RouterInfo routerInfo) {
        start();
        List<URL> ret = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("routerInfo : " + routerInfo);
        }
        // The "cross" group ignores district routing and always prefers same-segment apps.
        if ("cross".equals(this.groupName)) { // 交叉策略配置
            // 同网段App
            ret = this.sameSegmenthostList.get();
            if (ret == null || ret.isEmpty()) {
                // 其他app列表
                ret = this.otherhostList.get();
            }
            LOGGER.info("获得app列表:" + ret);
            return ret;
        }
        // District routing applies only when the group is in district mode and the request carries
        // a non-empty region id; otherwise the segment lists are used.
        if (bigDistrictMode && routerInfo != null
                && StringUtils.isNotEmpty(routerInfo.getRegionId())) {
            String regionId = routerInfo.getRegionId();
            String district = BigDistrictHolder.getInstance().getBigDistrictByRegionId(regionId);
            if (StringUtils.isEmpty(district)) {
                // A region with no district in bigdistrict.properties fails the lookup instead of
                // falling back to the segment lists.
                throw new RuntimeException("根据区域" + regionId + "没有获取到大区");
            }
            // Returns null when no app of that district is registered.
            return this.dataCenterCache.get().get(district);
        }
        // Example: with no same-segment app, or no client segment configured, the other-apps list
        // is returned.
        ret = this.sameSegmenthostList.get();
        if (ret == null || ret.isEmpty()) {
            // 其他app列表
            ret = this.otherhostList.get();
        }
        LOGGER.info("获得app列表:" + ret);
        return ret;
    }

    /**
     * Lazily built singleton that maps region codes to big-district names, read from
     * bigdistrict.properties through the thread context class loader.
     */
    public static class BigDistrictHolder {
        // 区域编码到大区的映射
        private Map<String, String> bigDistrictMapping = null;

        private static volatile BigDistrictHolder INSTANCE = null;
        private static Object LOCKER = new Object();

        private BigDistrictHolder() {

        }

        /**
         * Double-checked locking on a volatile field. The instance is published only after init()
         * succeeds, so a failed load throws and the next call tries again.
         */
        public static BigDistrictHolder getInstance() {
            if (INSTANCE == null) {
                synchronized (LOCKER) {
                    if (INSTANCE == null) {
                        BigDistrictHolder t = new BigDistrictHolder();
                        t.init();
                        INSTANCE = t;
                    }
                }
            }
            return INSTANCE;
        }

        private void init() {
            Map<String, String> mapping = new HashMap<String, String>();
            InputStream bigdistrictIO = null;
            try {
                bigdistrictIO = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream("bigdistrict.properties");
                if (bigdistrictIO == null) {
                    throw new RuntimeException("获取bigdistrict.properties的流为空");
                }
                Properties p = new Properties();
                p.load(bigdistrictIO);
                Set set = p.keySet();
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    String item = (String) iter.next();
                    // Keys and values are trimmed, so a line " 571 = east " maps "571" to "east".
                    mapping.put(item.trim(), p.getProperty(item).trim());
                }
            } catch (Exception e) {
                LOGGER.error("解析bigdistrict.properties失败", e);
                // The load failure is logged with its stack and rethrown as a RuntimeException
                // carrying only the message.
                throw new RuntimeException(e.getMessage());
            } finally {
                IOUtils.close(bigdistrictIO);
            }
            bigDistrictMapping = mapping;
        }

        public String getBigDistrictByRegionId(String regionId) {
            return bigDistrictMapping.get(regionId);
        }
    }

    public boolean isBlack() {
        return isBlack;
    }
}
