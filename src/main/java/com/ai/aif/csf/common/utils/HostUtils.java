/*
 * Reads this process's host settings from system properties, using defaults for protocol, monitor
 * port and network segment and falling back to the local address for the IP.
 */
package com.ai.aif.csf.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本进程的主机信息，均取自系统属性
 */
public class HostUtils {

    /**
     * 系统属性csf.host.ip，未设置时取本机地址
     */
    public static String getCsfHostIp() {
        // An empty property counts as unset. The local host address is then used, and if the host
        // name cannot be resolved the loopback address is returned instead.
        String ip = System.getProperty("csf.host.ip");
        if (StringUtils.isNotEmpty(ip)) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getCsfHostPort() {
        // Has no default, so this returns null when csf.host.port is not set.
        return System.getProperty("csf.host.port");
    }

    public static String getHostProtocol() {
        return System.getProperty("csf.host.protocol", "socket");
    }

    public static String getMonitorPort() {
        return System.getProperty("csf.monitor.port", "");
    }

    /**
     * 服务端所在网段，与客户端网段同取-Dnetwork.segment.mark
     */
    public static String getServerNetworkSegment() {
        // Server and client segments read the same property with the same default, so the two
        // methods agree.
        return System.getProperty("network.segment.mark", "");
    }

    public static String getClientNetworkSegment() {
        return System.getProperty("network.segment.mark", "");
    }
}
