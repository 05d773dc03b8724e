package com.ai.aif.csf.module.discover.csv;

// Found by the class-name scan: code from center_Interface_method, center from csf.xml.
public class OrderCSVImpl implements IOrderSV {

    @Override
    public String query(String orderId, int count) {
        return orderId + count;
    }

    /**
     * Static and not on IOrderSV, so it is not a service.
     */
    public static String helper() {
        return "not a service";
    }
}
