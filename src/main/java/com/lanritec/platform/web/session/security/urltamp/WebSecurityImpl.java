/*
 * Implements WebSecurity by delegating to an injected QueryParamSecuredFeatures and a Provider of
 * StreamRegistrar. Feature lookups pass straight through. The registrar getters fetch or build an
 * object on every call instead of storing one here.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.google.inject.Provider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.util.Map;

import javax.inject.Inject;

public class WebSecurityImpl implements WebSecurity {

    private static final String VERSION = ModuleVersion
            .register("$Id: WebSecurityImpl.java 207693 2016-08-11 23:17:59Z devuser $");

    private QueryParamSecuredFeatures mQueryParamSecuredFeatures;

    private Provider<StreamRegistrar> mStreamRegistrar;

    @Inject
    public WebSecurityImpl(
            final QueryParamSecuredFeatures queryParamSecuredFeatures,
            final Provider<StreamRegistrar> streamRegistrar) {
        this.mQueryParamSecuredFeatures = queryParamSecuredFeatures;
        this.mStreamRegistrar = streamRegistrar;
    }

    @Override
    public StreamRegistrar getStreamRegistrar() {
        // The provider is asked on each call, so whether callers share one registrar depends on
        // how StreamRegistrar is bound, not on this class.
        return this.mStreamRegistrar.get();
    }

    @Override
    public QueryParamRegistrar getQueryParamRegistrar() {
        // Each call returns a new registrar sharing the same secured-features instance, so two
        // calls never return the same registrar object.
        return new QueryParamRegistrarImpl(this.mQueryParamSecuredFeatures);
    }

    @Override
    public PartitionedQueryParamRegistrar getPartitionedQueryParamRegistrar() {
        return new PartitionedQueryParamRegistrarImpl(this.mQueryParamSecuredFeatures);
    }

    @Override
    public boolean isRequestorScopedSecuredFeature(final Map<String, String> queryParameters) {
        return this.mQueryParamSecuredFeatures.isRequestorScopedFeature(queryParameters);
    }

    @Override
    public String getAllMandatoryQueryParams(final Map<String, String> queryParameters) {
        return this.mQueryParamSecuredFeatures.getAllMandatoryParams(queryParameters);
    }

}
