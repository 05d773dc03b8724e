package com.ai.aif.csf.module.discover.csv;

import java.io.Serializable;

// left out by the class-name scan: not exactly one interface
public class TwoCSVImpl implements IOrderSV, Serializable {

    /**
     * Its query must not replace OrderCSVImpl as the impl class.
     */
    @Override
    public String query(String orderId, int count) {
        return orderId;
    }
}
