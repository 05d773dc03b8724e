/*
 * Holds a cluster's name, its flag and its group set. The set is stored as passed, so membership
 * checks see later changes made by whoever built it.
 */
package com.ai.aif.csf.servicerouter.config.xml.bean;

import java.util.Set;

/**
 * 注册中心下的一个集群：名称、是否跨中心、包含的分组
 */
public class CenterCluster {

    private final String name;

    private final boolean flag;

    private final Set<String> groups;

    public CenterCluster(String name, boolean flag, Set<String> groups) {
        this.name = name;
        this.flag = flag;
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public boolean getFlag() {
        return flag;
    }

    /**
     * 集群包含该分组时返回分组名，否则为null
     */
    public String getGroup(String groupName) {
        return groups.contains(groupName) ? groupName : null;
    }
}
