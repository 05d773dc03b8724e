/*
 * Holds the list of RegistryCenter objects and finds one by name.
 */
package com.ai.aif.csf.servicerouter.config.xml.bean;

import java.util.List;

/**
 * 注册配置：按中心编码分的注册中心
 */
public class Registry {

    private final List<RegistryCenter> centers;

    public Registry(List<RegistryCenter> centers) {
        this.centers = centers;
    }

    public List<RegistryCenter> getAllRegistryCenter() {
        return centers;
    }

    /**
     * 名称为centerName的注册中心，没有时为null
     */
    public RegistryCenter getCenter(String centerName) {
        // Linear scan that returns the first center whose name equals the argument; centerName
        // must not be null, since equals is called on it.
        for (RegistryCenter center : centers) {
            if (centerName.equals(center.getName())) {
                return center;
            }
        }
        return null;
    }
}
