/*
 * Wraps the cluster mapping parsed for one named item; RouterConfigParse builds one per item
 * element and looks them up by name.
 */
package com.ai.aif.csf.servicerouter.config.xml;

import com.ai.aif.csf.servicerouter.config.xml.bean.ClusterMapping;

/**
 * router.xml中common下的一个item：中心到集群的映射
 */
public class Item {

    private final ClusterMapping cMapping;

    public Item(ClusterMapping cMapping) {
        this.cMapping = cMapping;
    }

    public ClusterMapping getcMapping() {
        return cMapping;
    }
}
