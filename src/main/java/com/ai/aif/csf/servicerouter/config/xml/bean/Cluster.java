/*
 * Value object holding one cluster name read from a cluster element.
 */
package com.ai.aif.csf.servicerouter.config.xml.bean;

/**
 * 中心下配置的一个集群
 */
public class Cluster {

    private final String name;

    public Cluster(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
