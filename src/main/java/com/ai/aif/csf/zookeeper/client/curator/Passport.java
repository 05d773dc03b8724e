/*
 * Holds a ZooKeeper digest user name and password, both fixed at construction and returned
 * unchanged by the getters.
 */
package com.ai.aif.csf.zookeeper.client.curator;

/**
 * zookeeper digest 认证的用户名和密码。
 */
public class Passport {

    private final String userName;

    private final String password;

    public Passport(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
