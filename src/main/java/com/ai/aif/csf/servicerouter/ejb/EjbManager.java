/*
 * Hands out remote EJB business objects for a chosen host, shared through the single instance from
 * getInstance. getEJBObject keys each object by JNDI name and host URL. On a miss it gets a naming
 * context from getContext, looks the home up, narrows it and calls its create method. Both the
 * created objects and the per-host contexts stay cached for the life of the instance.
 */
package com.ai.aif.csf.servicerouter.ejb;

import com.ai.aif.csf.zookeeper.client.URL;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EjbManager {

    private static transient Log LOGGER = LogFactory.getLog(EjbManager.class);
    
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile EjbManager INSTANCE=null;
    
    private static Object INSTANCE_LOCKER=new Object();
    
    /**
     * Created business objects, keyed by the JNDI name, an underscore and the host URL's string
     * form.
     */
    private ConcurrentHashMap<String,Object> busiBeanCache=new ConcurrentHashMap<String,Object>();

    /**
     * Naming contexts per host, keyed by the URL object itself; only getContext writes to it.
     */
    private ConcurrentHashMap<Object,Object> cacheObjects=new ConcurrentHashMap<Object,Object>();
    
    private EjbManager(){
        
    }
    
    public static EjbManager getInstance(){
        if (INSTANCE==null){
            synchronized(INSTANCE_LOCKER){
                if (INSTANCE==null){
                    INSTANCE=new EjbManager();
                }
            }
        }
        return INSTANCE;
    }
    
    public Object getEJBObject(URL chose,String jndi,Class homeClass) throws Exception{
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("Use chose host: "+ chose+" get EJBObject by "+jndi+" and homeClass:"+homeClass.getName());
        }
        String key=jndi+"_"+chose;
        // On a miss, a lookup, narrow or create failure throws before put, so nothing is cached
        // and the next call tries again.
        if (!busiBeanCache.containsKey(key)){
            InitialContext context=this.getContext(chose);
            EJBHome home = (EJBHome) PortableRemoteObject.narrow(context.lookup(jndi), homeClass);
            // The home class must expose a public no-argument create method, found by reflection;
            // what it returns is the business object that gets cached.
            Object obj=homeClass.getMethod("create").invoke(home);
            busiBeanCache.put(key, obj);
        }
        return busiBeanCache.get(key);
    }
    
    /**
     * Contexts are cached by the URL object itself, so URL equality decides whether a host reuses
     * its context. Synchronized, so one host never gets a second context.
     */
    private synchronized InitialContext getContext(URL chose) throws Exception{
        InitialContext context =(InitialContext)cacheObjects.get(chose) ;
        if (context==null){
            String protocol =  chose.getParameter("ejbprotocol", "sparkTCP");
            String hostIp = chose.getIp();
            int port = chose.getPort();
            String providerUrl = "";
            if ("iiop".equals(protocol)){
                providerUrl = protocol + "://" + hostIp + ":" + port + "/";
            }else if ("sparkTCP".equals(protocol)){
                providerUrl = protocol + "://" + hostIp + ":" + port;
                if (chose.getParameter("nodes")!=null)
                    providerUrl += ","+ chose.getParameter("nodes");
            }
            
            Properties pt = new Properties();
            pt.put("java.naming.factory.initial",chose.getParameter("java.naming.factory.initial","com.bes.jndi.CtxFactory"));
            pt.put("java.naming.provider.url",providerUrl);
            pt.put("com.bes.jndi.spark.checkTime",chose.getParameter("com.bes.jndi.spark.checkTime","30000"));
            pt.put("com.bes.jndi.spark.lb.enabled",chose.getParameter("com.bes.jndi.spark.lb.enabled","false"));
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("get EJBObject by->java.naming.factory.initial:"+chose.getParameter("java.naming.factory.initial","com.bes.jndi.CtxFactory"));
                LOGGER.debug("get EJBObject by->java.naming.provider.url:"+providerUrl);
            }
            cacheObjects.put(chose, new InitialContext(pt)) ;
        }
        return (InitialContext)cacheObjects.get(chose);
    }
}
