package com.ai.aif.csf.module.discover.annotation;

import com.ai.aif.csf.common.annotation.Service;

// Found by the annotation scan: one code from the helper, one from @Service.
public class PayCSV implements IPaySV {

    @Override
    public String pay(String account, long cents) {
        return account + cents;
    }

    /**
     * This code is used as written, without a center prefix, at version 1.1.
     */
    @Service(serviceCode = "PAY_refund", version = "1.1")
    public void refund(String account) {
    }
}
