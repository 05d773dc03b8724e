/*
 * Registers this process as an ephemeral ZooKeeper node under a cluster path and removes it again.
 * The constructor splits the given URL into center, clusters directory, cluster, group and address
 * parts. register first lets the app's ZooKeeper config override the cluster name, then creates
 * the node and reports the cluster's cross-center flag. A ChildrenChangedEngine on that config
 * path passes child lists to refreshAttachCluster, which on a later change unregisters and
 * registers again under the new cluster. unregister closes the engine and deletes the nodes.
 */
package com.ai.aif.csf.servicerouter.register;

import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.common.utils.TenantUtil;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.zookeeper.client.URL;
import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Register {

    private static transient Log LOGGER = LogFactory.getLog(Register.class);
    
    private String centerCode;
    private String clustersDir;
    private String clusterName;
    private String groupName;
    private String ipPortParams;
    private String crossFlag;
    private String configPath ;
    private String  registedPath="";
    private List<String> clientClusterMappings = new ArrayList<String>();
    private ChildrenChangedEngine childrenChangedEngine;
    
    /**
     * Set only in register's finally block, so unregister proceeds after any register attempt,
     * even a failed one, and is refused before one.
     */
    private volatile boolean regFinishedSignal=false;
    
    
    public Register(String urlStr){
        URL url=URL.valueOf(urlStr);
        crossFlag=url.getParameter("cross");
        // After stripping "/busidomain/csf/", exactly six slash-separated parts must remain; the
        // first is not kept, and getURL puts TenantUtil.getTenant() in its place when rebuilding
        // the path.
        String relativeUrl=StringUtils.replace(url.toFullString(),"/busidomain/csf/","");
        String[] dirs=StringUtils.split(relativeUrl,"/");
        if (dirs==null||dirs.length!=6){
            throw new IllegalStateException("非法的url格式:"+url.toFullString());
        }
        centerCode=dirs[1];
        clustersDir=dirs[2];
        clusterName=dirs[3];
        groupName=dirs[4];
        ipPortParams=dirs[5];
    }
    
    private URL getURL(){
        StringBuilder sb=new StringBuilder();
        // Built on each call, so it reflects the current clusterName after a cluster switch.
        sb.append("/busidomain/csf/").append(TenantUtil.getTenant()).append("/").append(centerCode).append("/").append(clustersDir).append("/")
            .append(clusterName).append("/").append(groupName).append("/").append(ipPortParams);
        return URL.valueOf(sb.toString());
    }
    
    /**
     * 通过appframe方式加载property时，从zk中设置集群信息，并监听更新；
     */
    private void changeAttachedClusterFromZk() {
        String appName = ServerNameUtils.getServerName();
        // Only a real server name gets a config path and watcher; a blank name, or one starting
        // with the default prefix, leaves clusterName as parsed from the URL.
        if (StringUtils.isNotBlank(appName)
        && !appName.startsWith("DEFAULT_APPFRAME_SERVER_NAME")){
            configPath = "/busidomain/csf/"+TenantUtil.getTenant()+"/"+centerCode+"/config/apps/"+appName+"/cluster";
            childrenChangedEngine=new ChildrenChangedEngine(configPath, ServiceRouter.getClient(),new ChildrenChangedEngine.IChildrenRefresher() {
                
                public void refresh(String path, List<String> newChildrenList, boolean isInit) {
                    refreshAttachCluster(newChildrenList,isInit);
                    
                }
            });
            childrenChangedEngine.start();
        }
    }
    
    /**
     * 刷新新注册的集群名称，将注册的URL更换掉，
     * @param configCluster 最新的集群节点
     */
    private void refreshAttachCluster(List<String> configCluster, boolean isInit){
        //存在多个节点时弱合规检测，忽略第一个以上的集群
        if (configCluster != null && !configCluster.isEmpty()) {
            String newClusterName = configCluster.get(0);
            // On the initial read the name is only adopted. A child equal to the URL's cluster is
            // deleted from the config first, and a failed delete is only logged.
            if (isInit) {
                if (StringUtils.equals(clusterName, newClusterName)) {
                    try {
                        //忽略原先的默认路径，采用appframe配置
                        ServiceRouter.getClient().delete(configPath+"/"+newClusterName);
                    } catch (Exception e) {
                        LOGGER.error("路径不存在");
                    }
                }
                clusterName = newClusterName;
            }else{
                // A later change to a different name rebuilds the registration: unregister deletes
                // the old node and register creates one under the new cluster; a register failure
                // is logged, not rethrown.
                if (!StringUtils.equals(clusterName  , newClusterName  )) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("本应用归属集群发生变化，正在进行集群切换，当前归属集群："+clusterName+",新归属集群:"+ newClusterName);
                    }
                    clusterName = newClusterName;
                    //取消注册
                    unregister();
                    //进行重新注册
                    try {
                        register();
                    } catch (Exception e) {
                        LOGGER.error("集群切换失败",e);
                    }
                }
            }
        }
        
    }
    
    
    /**
     * 将集群是否跨中心标识更新到服务中心
     */
    private void  uploadClusterCrossFlag(){
        String toSetData = "non-cross";
        // Only "Y" marks the cluster as cross-center; any other value, including a missing
        // parameter, reports "non-cross".
        if ("Y".equals(crossFlag)) {
            toSetData = "cross";
        }
        String centerPath = "/busidomain/csf/" + TenantUtil.getTenant() + "/" + centerCode + "/clusters"
                + "/" + clusterName;
        try {
            byte[] data = ServiceRouter.getClient().getData(centerPath);
            String settedData = CommonUtils.constructStrFromByte(data);
            if (StringUtils.isEmpty(settedData)){
                ServiceRouter.getClient().setData(centerPath, CommonUtils.getBytesFromStr(toSetData));
            }else if (StringUtils.equals(toSetData, settedData)){
                //相同不需要设置
            } else {
                // Stored data holding the opposite flag is left unchanged and logged as fatal;
                // stored data holding neither flag is overwritten with this process's flag.
                if ((StringUtils.equalsIgnoreCase("non-cross", toSetData)
                        && StringUtils.equalsIgnoreCase("cross", settedData))
                        || (StringUtils.equalsIgnoreCase("cross", toSetData)
                                && StringUtils.equalsIgnoreCase("non-cross", settedData))){
                    LOGGER.fatal("本jvm上报的集群是否跨中心标识:" + toSetData + ",已设置的标识:" + settedData + ",路径:" + centerPath);
                }else{
                    ServiceRouter.getClient().setData(centerPath, CommonUtils.getBytesFromStr(toSetData));
                }
            }
        } catch (Exception e) {
             LOGGER.error("设置集群的跨中心标记失败,路径:" + centerPath,e);
        }
    }

    
    
    /**
     * 由url构造注册到zk的节点路径
     * @param url 
     * @return 存放在zk节点上的path名称
     */
    private String constructRegPathFromUrl(URL url){
        String urlStr=url.toFullString();
        // A trailing '?' from a URL without parameters is dropped first, so "/.../host:port?"
        // becomes "/.../host:port&zzseq=csf".
        return StringUtils.removeEnd(urlStr, "?")+"&zzseq=csf";
    }

    
    /**
     * 开始注册节点等操作，同时负责抛出异常处理
     * @throws Exception 如果异常失败
     */
    public void register()throws Exception{
        try{
            changeAttachedClusterFromZk();
            // The returned path is kept for unregister, which deletes exactly that node.
            registedPath = ServiceRouter.getClient().createEphemeral(constructRegPathFromUrl(this.getURL()), true);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("注册地址:"+registedPath);
            }
            uploadClusterCrossFlag();
        }finally{
          regFinishedSignal=true;    
        }
       
    }
    
    /**
     * 取消注册
     */
    public void unregister() {
        if (!regFinishedSignal){
            LOGGER.error("没用调用上线接口或者上线还没有完成就调用了下线接口，通常这不应该发生；本次调用无效");
            return;
        }
        if (childrenChangedEngine!=null){
            childrenChangedEngine.close();
        }
        // A failed delete, for example of a node already removed, is logged at info and does not
        // stop the cleanup below.
        try {
            ServiceRouter.getClient().delete(registedPath);
        } catch (Exception e) {
            LOGGER.info("删除临时节点失败，可能是已经不存在:"+registedPath);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("删除临时节点失败，可能是已经不存在:"+registedPath,e);
            }
        }
        // Each mapping is deleted on its own, and a failure only logs, so one missing node does
        // not stop the rest.
        for(String mapping:clientClusterMappings){
        	 try {
                 ServiceRouter.getClient().delete(mapping);
             } catch (Exception e) {
                 LOGGER.info("删除临时节点失败，可能是已经不存在:"+mapping);
                 if (LOGGER.isDebugEnabled()) {
                     LOGGER.debug("删除临时节点失败，可能是已经不存在:"+mapping,e);
                 }
             }
        }
        
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("下线已经注册的url"+registedPath+" 成功");
        }
    }

    //---------------------getter------------------
    public String getRegistedPath() {
        return registedPath;
    }

}
