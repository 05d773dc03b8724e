/*
 * Interface whose @Center makes pay the center of its implementations.
 */
package com.ai.aif.csf.module.discover.annotation;

import com.ai.aif.csf.common.annotation.Center;

@Center("pay")
public interface IPaySV {

    String pay(String account, long cents);
}
