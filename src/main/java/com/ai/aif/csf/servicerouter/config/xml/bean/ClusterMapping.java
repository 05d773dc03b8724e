/*
 * Maps center names to Center objects for one router.xml item; getCenter returns null for an
 * unknown center.
 */
package com.ai.aif.csf.servicerouter.config.xml.bean;

import java.util.Map;

/**
 * 中心编码到中心的映射
 */
public class ClusterMapping {

    private final Map<String, Center> centers;

    public ClusterMapping(Map<String, Center> centers) {
        this.centers = centers;
    }

    public Center getCenter(String centerCode) {
        return centers.get(centerCode);
    }
}
