/*
 * Derives a center code by keeping the text after the last underscore of a code.
 */
package com.ai.aif.csf.common.utils;

public class CsfUtils {

    /**
     * 中心编码为最后一个下划线之后的部分，没有下划线时为整个串，如crm_order得到order
     */
    public static String getCenterCode(String code) {
        return code.substring(code.lastIndexOf('_') + 1);
    }
}
