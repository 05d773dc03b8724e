/*
 * Picks one cluster name per call by weighted round robin over entries written as "name=weight",
 * or as a bare name with weight one. A shared counter makes successive calls walk the weighted
 * slots in order.
 */
package com.ai.aif.csf.servicerouter.lbs;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 加权轮循负载均衡
 * csf=1,circle=2
 */
public class WeightRouterLBS<T>{
    private AtomicInteger currentIndex=new AtomicInteger(0);
    /**
     * @param clusterList
     * 加权轮循负载均衡
     */
    public String loadBalance(List<String> clusterList){
        //集群名字，权重
        String server = null;
        // Sum of all weights; an empty list leaves it zero, and the modulo below then throws
        // ArithmeticException.
        int total = 0;
        for(String cluster : clusterList){
            if(cluster.indexOf("=")>-1){
                //有权重配置的加权轮循格式  csf=2,circle=3
                String[] tmp = cluster.split("=");
                total += Integer.parseInt(tmp[1]);
            }else{
                //无权重配置则默认是设置权重为1，权重和集合大小一致
                total++;
            }
        }
        
        // The sign bit is masked off, so the index stays in 0..total-1 after the counter overflows.
        int index =(currentIndex.getAndIncrement() & Integer.MAX_VALUE)%total;
        // Walks the cumulative weights until they reach index; for ["csf=1","circle=2"] the total
        // is 3, and indexes 0, 1, 2 yield csf, circle, circle.
        int listIndex = -1;
        
        int len = clusterList.size();
        for(int i=0;i<len;i++){
            String cluster = clusterList.get(i);
          //无权重配置则默认是设置权重为1，权重和集合大小一致
            if(cluster.indexOf("=")>-1){
                String[] tmp = cluster.split("=");
                listIndex += Integer.parseInt(tmp[1]);
                if(listIndex >= index){
                    server = tmp[0];
                    break;
                }
            }else{
                listIndex++;
                if(listIndex >= index){ 
                    server = clusterList.get(i);
                    break;
                }
            }
        }
        
        return server;
    }
}
