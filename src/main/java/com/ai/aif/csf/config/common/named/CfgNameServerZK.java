/*
 * Gives the ZooKeeper name-server settings from csf.xml, each with a default: a local server list,
 * connect and session timeouts in milliseconds, retry count and delay, optional ACL credentials,
 * and the root and cluster node paths.
 */
package com.ai.aif.csf.config.common.named;

import com.ai.aif.csf.configure.factory.XConfig;

/**
 * zookeeper注册中心，配置段Csf.Common.NameServer.ZK
 */
public class CfgNameServerZK extends XConfig {

    public CfgNameServerZK() {
        super("Csf.Common.NameServer.ZK");
    }

    public String zkServerList() {
        return getString("serverList", "127.0.0.1:2181");
    }

    /**
     * 连接超时（毫秒）
     */
    public int zkTimeout() {
        // getInt parses the attribute, so a non-numeric value throws NumberFormatException.
        return getInt("timeout", 10000);
    }

    public int zkSessionTimeout() {
        return getInt("sessionTimeout", 60000);
    }

    public int zkRetryTimes() {
        return getInt("retryTimes", 3);
    }

    public int zkRetrySleepMs() {
        return getInt("retrySleepMs", 1000);
    }

    public boolean zkAclAuth() {
        // Any value other than true, ignoring case, leaves ACL auth off.
        return Boolean.parseBoolean(getString("aclAuth", "false"));
    }

    public String zkUserName() {
        return getString("userName", null);
    }

    public String zkPassWord() {
        return getString("passWord", null);
    }

    public String zkRootPath() {
        return getString("rootPath", "/busidomain/csf/");
    }

    public String zkClusterNodePath() {
        return getString("clusterNodePath", "/clusters");
    }
}
