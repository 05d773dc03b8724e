/*
 * Holds one center's clusters keyed by name, as built by RouterConfigParse.readMapping; getCluster
 * returns null for an unknown name.
 */
package com.ai.aif.csf.servicerouter.config.xml.bean;

import java.util.Map;

/**
 * 一个中心下配置的集群
 */
public class Center {

    private final Map<String, Cluster> clusters;

    public Center(Map<String, Cluster> clusters) {
        this.clusters = clusters;
    }

    public Cluster getCluster(String clusterName) {
        return clusters.get(clusterName);
    }
}
