package com.ai.aif.csf.module.discover.csv.sub;

import com.ai.aif.csf.common.annotation.Service;

// Found below the root: code and version from @Service, center from @Center.
public class BillCSVImpl implements IBillSV {

    /**
     * Code and version come from here, not from the interface name.
     */
    @Override
    @Service(serviceCode = "BILL_charge", version = "2.1")
    public void charge(double amount, String account) {
    }
}
