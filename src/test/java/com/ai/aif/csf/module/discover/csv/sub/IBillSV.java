/*
 * Interface giving center bill and protocol http to BillCSVImpl, which lies below the scan root.
 */
package com.ai.aif.csf.module.discover.csv.sub;

import com.ai.aif.csf.common.annotation.Center;
import com.ai.aif.csf.common.annotation.ServiceAttributes;

@Center("bill")
@ServiceAttributes(protocol = "http")
public interface IBillSV {

    void charge(double amount, String account);
}
