/*
 * Declares the web request tampering checks: a stream registrar, two query-parameter registrars,
 * and lookups of secured features by query parameters.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.util.Map;

public interface WebSecurity {

    public static final String VERSION = ModuleVersion
            .register("$Id: WebSecurityImpl.java 207693 2016-08-11 23:17:59Z devuser $");

    StreamRegistrar getStreamRegistrar();

    QueryParamRegistrar getQueryParamRegistrar();

    PartitionedQueryParamRegistrar getPartitionedQueryParamRegistrar();

    /**
     * Decides from the given query parameters alone whether they match a requestor-scoped secured
     * feature.
     */
    boolean isRequestorScopedSecuredFeature(Map<String, String> queryParameters);

    /**
     * Returns the mandatory query params of the secured features matching the given query parameters.
     */
    String getAllMandatoryQueryParams(Map<String, String> queryParameters);
}
