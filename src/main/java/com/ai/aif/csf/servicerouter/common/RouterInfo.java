/*
 * Plain bean with setters for the three codes. The two maps are created once per instance and
 * never replaced, so callers add parameters through the getters.
 */
package com.ai.aif.csf.servicerouter.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次调用的路由信息：服务编码、中心编码、区域，以及业务参数和系统参数
 */
public class RouterInfo {

    private String servicecode;

    private String centercode;

    private String regionId;

    /**
     * The getter returns this map itself, not a copy, so entries a caller puts here are seen by
     * every later reader of the same instance.
     */
    private final Map<String, Object> busiMap = new HashMap<String, Object>();

    private final Map<String, Object> sysMap = new HashMap<String, Object>();

    public String getServicecode() {
        return servicecode;
    }

    public void setServicecode(String servicecode) {
        this.servicecode = servicecode;
    }

    public String getCentercode() {
        return centercode;
    }

    public void setCentercode(String centercode) {
        this.centercode = centercode;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public Map<String, Object> getBusiMap() {
        return busiMap;
    }

    public Map<String, Object> getSysMap() {
        return sysMap;
    }

    @Override
    public String toString() {
        // Both maps are included, so logging an instance prints every parameter value.
        return "RouterInfo [servicecode=" + servicecode + ", centercode=" + centercode + ", regionId=" + regionId
                + ", busiMap=" + busiMap + ", sysMap=" + sysMap + "]";
    }
}
