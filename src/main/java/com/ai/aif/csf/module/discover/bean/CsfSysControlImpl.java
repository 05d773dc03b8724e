/*
 * Supplies fixed service-control settings for one service code. Limits and the thread pattern are
 * null, balancing is round-robin, masking is off and both timeouts are constants. Only serviceCode
 * differs between instances, taken as given in the constructor.
 */
package com.ai.aif.csf.module.discover.bean;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

public class CsfSysControlImpl implements InvokerDiscoverApi.SysControl {
    private String serviceCode;

    public CsfSysControlImpl(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    @Override
    public String tpsLimit() throws CsfException {
        return null;
    }

    @Override
    public String throughput() throws CsfException {
        return null;
    }

    /**
     * Constant value; the backend timeout is 10000 less than the frontend timeout returned below.
     */
    @Override
    public long BackendTimeout() throws CsfException {
        return 80000;
    }

    @Override
    public long frontendTimeout() throws CsfException {
        return 90000;
    }

    @Override
    public String balancePolicy() throws CsfException {
        return Category.LBSType.ROUND.name();
    }

    @Override
    public String serviceCode() throws CsfException {
        return this.serviceCode;
    }

    @Override
    public boolean maskEnable() throws CsfException {
        return false;
    }

    @Override
    public String threadLimitPattern() throws CsfException {
        return null;
    }
}
