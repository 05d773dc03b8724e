/*
 * Fluent builder that fills one group of ServiceInvokeInfo fields per call and returns itself so
 * calls chain. build() hands back the filled info. The scanners call every step once before
 * build().
 */
package com.ai.aif.csf.module.discover.api;

import com.ai.aif.csf.module.discover.helper.ParameterNameUtils;
import com.ai.aif.csf.servicerouter.discover.InvokerDiscoverApi;

public interface InvokerInfoBuilder {
    InvokerInfoBuilder buildCenter();

    InvokerInfoBuilder buildCode();

    InvokerInfoBuilder buildType();

    InvokerInfoBuilder buildVersion();

    InvokerInfoBuilder buildProtocol();

    InvokerInfoBuilder buildParams(ParameterNameUtils.ServiceParamKeys paramKeys);

    InvokerInfoBuilder buildReturn();

    InvokerDiscoverApi.ServiceInvokeInfo build();

    InvokerInfoBuilder buildBeanKey(String mode);
}
