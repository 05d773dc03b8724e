/*
 * Loads router.xml once, in the static initializer, into three static maps: common properties,
 * named items each holding a center-to-cluster mapping, and registry properties. The static
 * getters only read these maps. A missing file or a parse failure is logged rather than thrown.
 * The maps are then left empty, or holding whatever was read before the failure, and lookups of
 * absent names return null.
 */
package com.ai.aif.csf.servicerouter.config.xml;

import com.ai.aif.csf.servicerouter.config.xml.bean.Center;
import com.ai.aif.csf.servicerouter.config.xml.bean.Cluster;
import com.ai.aif.csf.servicerouter.config.xml.bean.ClusterMapping;
import com.alibaba.fastjson.util.IOUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析类路径上的router.xml（只读一次）：
 * &lt;router&gt;&lt;common&gt;&lt;property name value/&gt;&lt;item name&gt;&lt;center name&gt;&lt;cluster name/&gt;...
 * &lt;/common&gt;&lt;registry&gt;&lt;property name value/&gt;&lt;/registry&gt;&lt;/router&gt;
 */
public class RouterConfigParse {

    private static final Logger LOGGER = LoggerFactory.getLogger(RouterConfigParse.class);

    private static final Map<String, String> COMMON_PROPERTIES = new HashMap<String, String>();

    private static final Map<String, String> REGISTRY_PROPERTIES = new HashMap<String, String>();

    private static final Map<String, Item> COMMON_ITEMS = new HashMap<String, Item>();

    static {
        // The initializer runs on first use of the class, so the file is read with the context
        // class loader of whichever thread triggers that use.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("router.xml");
        try {
            if (in == null) {
                LOGGER.warn("类路径上没有router.xml");
            } else {
                Element root = new SAXReader().read(in).getRootElement();
                Element common = root.element("common");
                if (common != null) {
                    readProperties(common, COMMON_PROPERTIES);
                    for (Object o : common.elements("item")) {
                        Element item = (Element) o;
                        // Items are keyed by their name attribute; a later item with the same name
                        // replaces the earlier one.
                        COMMON_ITEMS.put(item.attributeValue("name"), new Item(readMapping(item)));
                    }
                }
                if (root.element("registry") != null) {
                    readProperties(root.element("registry"), REGISTRY_PROPERTIES);
                }
            }
        } catch (Exception e) {
            // Catching Exception keeps the class loadable even with a malformed file; the failure
            // shows up only in this log.
            LOGGER.error("解析router.xml失败", e);
        } finally {
            IOUtils.close(in);
        }
    }

    private static void readProperties(Element parent, Map<String, String> properties) {
        for (Object o : parent.elements("property")) {
            Element property = (Element) o;
            // A repeated property name keeps the last value; a missing value attribute stores
            // null, which getters return as if the property were absent.
            properties.put(property.attributeValue("name"), property.attributeValue("value"));
        }
    }

    private static ClusterMapping readMapping(Element item) {
        Map<String, Center> centers = new HashMap<String, Center>();
        for (Object c : item.elements("center")) {
            Element center = (Element) c;
            Map<String, Cluster> clusters = new HashMap<String, Cluster>();
            for (Object o : center.elements("cluster")) {
                String name = ((Element) o).attributeValue("name");
                clusters.put(name, new Cluster(name));
            }
            // Each center maps cluster names to Clusters of the same name: center A with cluster
            // c1 gives A → {c1 → Cluster(c1)}.
            centers.put(center.attributeValue("name"), new Center(clusters));
        }
        return new ClusterMapping(centers);
    }

    public static String getCommonProperty(String name) {
        return COMMON_PROPERTIES.get(name);
    }

    public static String getRegistryProperty(String name) {
        return REGISTRY_PROPERTIES.get(name);
    }

    public static Item getCommonItem(String name) {
        return COMMON_ITEMS.get(name);
    }
}
