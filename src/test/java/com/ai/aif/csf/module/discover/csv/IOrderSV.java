/*
 * Single-method interface that OrderCSVImpl and TwoCSVImpl implement.
 */
package com.ai.aif.csf.module.discover.csv;

public interface IOrderSV {

    String query(String orderId, int count);
}
