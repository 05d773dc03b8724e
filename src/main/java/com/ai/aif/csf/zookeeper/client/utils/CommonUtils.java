/*
 * Converts node data between byte arrays and Strings in UTF-8 both ways; a null input yields null
 * instead of throwing.
 */
package com.ai.aif.csf.zookeeper.client.utils;

import java.nio.charset.StandardCharsets;

/**
 * 节点数据与字符串之间的转换，统一使用 UTF-8。
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static String constructStrFromByte(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] getBytesFromStr(String str) {
        return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
    }
}
