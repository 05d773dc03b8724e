package com.ai.aif.csf.servicerouter.lbs;

/**
 * 随机负载均衡，集群目录持有但尚未使用
 */
public class RandomLBS<T> {
}
