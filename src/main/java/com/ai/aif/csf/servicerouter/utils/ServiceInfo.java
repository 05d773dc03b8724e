/*
 * Wraps a URL parsed from a service address string and reads service attributes from it: the path
 * serves as the service code, and the version, degrade and tenant values come from URL parameters.
 * Equality, hashing and toString all pass through to the wrapped URL, so two instances match
 * exactly when their URLs do.
 */
package com.ai.aif.csf.servicerouter.utils;

import com.ai.aif.csf.zookeeper.client.URL;

public class ServiceInfo {
    
    private URL serviceUrl;
    
    public static ServiceInfo valueOf(String url){
        ServiceInfo info = new ServiceInfo();
        info.serviceUrl = URL.valueOf(url);
        return info;
    }
    
    public URL getUrl(){
        return serviceUrl;
    }
    
    public String getServiceCode(){

        return serviceUrl.getPath();
    }
    
    public String getVersion(){
        
        // Falls back to "1.0" when the URL has no service_version parameter.
        return serviceUrl.getParameter("service_version","1.0");
    }
    
    public String getDegrade() {
        return serviceUrl.getParameter("degrade");
    }
    
    public String getOwnerTenant() {
        return this.serviceUrl.getParameter("ownerTenant");
    }
    
    public String getSubcriberTenant(){
        return this.serviceUrl.getParameter("subcriberTenant");
    }
    
    @Override
    public String toString() {
        return this.serviceUrl.toFullString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // ServiceInfo.
        if (getClass() != obj.getClass())
            return false;
        ServiceInfo other = (ServiceInfo) obj;
        return this.serviceUrl.equals(other.getUrl());
    }

    @Override
    public int hashCode() {
        return this.serviceUrl.hashCode();
    }
}
