/*
 * Groups nested enums for parameter direction and load-balancing type, each holding one constant.
 */
package com.ai.aif.csf.common.category;

public class Category {

    /**
     * 参数方向
     */
    public enum ParamType {
        IN
    }

    /**
     * 负载均衡方式
     */
    public enum LBSType {
        ROUND
    }
}
