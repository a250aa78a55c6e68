/*
 * Read-side view of a builder's state, exposed through QueryRuntimeContext. Parameter lookups read
 * the builder's page and services are found by class in its map.
 */
package com.lanritec.platform.logicalqueryservice;

import com.google.common.collect.MutableClassToInstanceMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.query.ParameterBindings;
import com.lanritec.platform.datastore.query.model.value.Values;

import java.util.Objects;
import java.util.Optional;

public class DefaultQueryRuntimeContext implements QueryRuntimeContext {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ParameterPage parameterPage;
    private final QueryAlertObserver queryAlertObserver;
    private final MutableClassToInstanceMap<Object> services;
    private final int issueCode;

    public DefaultQueryRuntimeContext(AbstractQueryRuntimeContextBuilder builder) {
        this.parameterPage = builder.getParameterPage();
        this.queryAlertObserver = builder.getQueryAlertObserver();
        this.services = builder.getServices();
        this.issueCode = builder.getIssueCode();
    }

    @Override
    public ParameterBindings getParameterBindings() {
        // Returns a new lookup on each call. Each lookup reads the page's string for the name at
        // lookup time, not when the bindings were created, and hands it to Values.optionalScalar.
        return parameterName -> Values.optionalScalar(parameterPage.getString(parameterName));
    }

    @Override
    public ParameterPage getParameterPage() {
        return parameterPage;
    }

    @Override
    public QueryAlertObserver getQueryAlertObserver() {
        return queryAlertObserver;
    }

    @Override
    public <T> Optional<T> getService(Class<T> clazz) {
        // An unregistered class gives an empty Optional rather than null. The class must match the
        // key used at registration.
        return Optional.ofNullable(services.getInstance(clazz));
    }

    @Override
    public int getIssueCode() {
        return issueCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DefaultQueryRuntimeContext that = (DefaultQueryRuntimeContext) o;
        // Equal only when all four values match, and hashCode uses the same four, so the two stay
        // consistent.
        return Objects.equals(parameterPage, that.parameterPage) &&
                Objects.equals(queryAlertObserver, that.queryAlertObserver) &&
                Objects.equals(services, that.services) &&
                issueCode == that.issueCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameterPage, queryAlertObserver, services, issueCode);
    }
}
