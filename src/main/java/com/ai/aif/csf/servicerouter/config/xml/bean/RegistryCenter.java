/*
 * Holds a registry center's name, string properties and CenterCluster list. getAllClusters returns
 * the same list object given to the constructor.
 */
package com.ai.aif.csf.servicerouter.config.xml.bean;

import java.util.List;
import java.util.Map;

/**
 * 一个注册中心：名称、属性和它的集群
 */
public class RegistryCenter {

    private final String name;

    private final Map<String, String> properties;

    private final List<CenterCluster> clusters;

    public RegistryCenter(String name, Map<String, String> properties, List<CenterCluster> clusters) {
        this.name = name;
        this.properties = properties;
        this.clusters = clusters;
    }

    public String getName() {
        return name;
    }

    public String getProperty(String name) {
        // Returns null for a property name not in the map.
        return properties.get(name);
    }

    public List<CenterCluster> getAllClusters() {
        return clusters;
    }
}
