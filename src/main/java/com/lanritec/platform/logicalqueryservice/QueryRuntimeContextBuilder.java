package com.lanritec.platform.logicalqueryservice;

import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.query.Value;

/**
 * T is the implementing builder type, so chained calls keep the concrete type.
 */
public interface QueryRuntimeContextBuilder<T extends QueryRuntimeContextBuilder<T>> {
    /**
     * Binds a given parameter to a query.
     * @param parameterName The parameter name.
     * @param parameterValue The parameter value.
     */
    T bindParameter(String parameterName, Value parameterValue);

    /**
     * Adds a {@link QueryAlertObserver} to process messages during query processing.
     * @param newObserver The observer to add.
     */
    T addQueryAlertObserver(QueryAlertObserver newObserver);

    /**
     * Sets the {@link QueryAlertObserver} to process messages during query processing.
     * @param newObserver The observer to set.
     */
    T withQueryAlertObserver(QueryAlertObserver newObserver);

    /**
     * Adds the parameters of the given ParameterPage to the bindings.
     */
    T withParameterPage(ParameterPage parameterPage);

    /**
     * Registers a supporting service for downstream visibility
     * @param service registered with class as key
     * @return self-returning for chaining
     */
    T registerService(Object service);

    /**
     * Registers a supporting service for downstream visibility
     * @param clazz key
     * @param service the service to register
     * @return self
     */
    T registerService(Class<?> clazz, Object service);

    /**
     * {@link QueryRuntimeContext}s are any maps of attributes accessible during query execution.
     * @return An instance of {@link QueryRuntimeContext} ready for use in {@link QueryExecutor}.
     */
    QueryRuntimeContext build();
}
