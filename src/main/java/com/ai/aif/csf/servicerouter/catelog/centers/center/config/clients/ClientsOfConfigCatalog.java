/*
 * Gives the config branch the client-catalog behavior of the policies branch unchanged, passing
 * the center code and tenant straight through.
 */
package com.ai.aif.csf.servicerouter.catelog.centers.center.config.clients;

import com.ai.aif.csf.servicerouter.catelog.centers.center.policies.clients.ClientsOfPoliciesCatalog;

public class ClientsOfConfigCatalog extends ClientsOfPoliciesCatalog {

    public ClientsOfConfigCatalog(String centerCode, String tenant) {
        super(centerCode, tenant);
    }
}
