/*
 * Collects query parameters, an alert observer, services keyed by class and a fixed issue code
 * through chained calls that each return the concrete builder type T. DefaultQueryRuntimeContext's
 * constructor reads this state through the package-private getters and keeps the same page,
 * observer and map objects. Because of that, calls made on the builder after a context is built
 * can still change that context's service map, and bindParameter can change its page.
 */
package com.lanritec.platform.logicalqueryservice;

import com.google.common.collect.MutableClassToInstanceMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.CompositeQueryAlertObserver;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.query.Value;

import java.util.Objects;

@SuppressWarnings("unchecked") // self pattern
public abstract class AbstractQueryRuntimeContextBuilder<C extends DefaultQueryRuntimeContext,
                                                         T extends AbstractQueryRuntimeContextBuilder<C, T>>
        implements QueryRuntimeContextBuilder<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private ParameterPage parameterPage = new ParameterPage();
    private QueryAlertObserver queryAlertObserver = QueryAlertObserver.empty();
    private MutableClassToInstanceMap services = MutableClassToInstanceMap.create();
    /**
     * Set once in the constructor; every context built from this builder reports the same code.
     */
    private final int issueCode;

    public AbstractQueryRuntimeContextBuilder(int issueCode) {
        this.issueCode = issueCode;
    }

    @Override
    public T bindParameter(String parameterName, Value parameterValue) {
        // Writes into the current page object in place, keyed by name, storing whatever getValue
        // returns.
        parameterPage.putString(parameterName, parameterValue.getValue());
        return self();
    }

    @Override
    public T withParameterPage(ParameterPage parameterPage) {
        // Builds a fresh page, with existing entries first and then those from the argument, so a
        // page already handed to a context is not changed here.
        ParameterPage paramPage = new ParameterPage();
        paramPage.putAll(this.parameterPage);
        paramPage.putAll(parameterPage);
        this.parameterPage = paramPage;
        return self();
    }


    @Override
    public T registerService(Object service) {
        // Keys the service by its runtime class, so a lookup by an interface or superclass finds
        // it only if the two-argument form was used with that type.
        return registerService(service.getClass(), service);
    }

    @Override
    public T registerService(Class<?> clazz, Object service) {
        services.putInstance(clazz, service);
        return self();
    }

    @Override
    public T addQueryAlertObserver(QueryAlertObserver newObserver) {
        // Each add nests the previous chain: starting from empty(), adding A gives a composite of
        // (empty, A), then adding B gives a composite of ((empty, A), B). A null observer throws
        // before any state changes.
        return withQueryAlertObserver(new CompositeQueryAlertObserver(queryAlertObserver, Objects.requireNonNull(newObserver)));
    }

    @Override
    public T withQueryAlertObserver(QueryAlertObserver newObserver) {
        // Replaces the whole chain, dropping any observers added earlier.
        queryAlertObserver = Objects.requireNonNull(newObserver);
        return self();
    }

    int getIssueCode() {
        return issueCode;
    }

    ParameterPage getParameterPage() {
        return parameterPage;
    }

    QueryAlertObserver getQueryAlertObserver() {
        return queryAlertObserver;
    }

    MutableClassToInstanceMap getServices() {
        return services;
    }

    private T self() {
        return (T) this;
    }
}
