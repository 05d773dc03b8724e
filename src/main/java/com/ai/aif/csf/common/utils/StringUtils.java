/*
 * Extends the commons-lang StringUtils so that its static helpers can be called through this
 * class, and adds firstLower.
 */
package com.ai.aif.csf.common.utils;

/**
 * commons-lang的StringUtils加上CSF用到的字符串方法
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

    /**
     * 首字母小写，如OrderSVImpl得到orderSVImpl；空串原样返回
     */
    public static String firstLower(String str) {
        if (isEmpty(str)) {
            return str;
        }
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }
}
