package com.lanritec.platform.logicalqueryservice;

import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.query.ParameterBindings;

import java.util.Optional;

/**
 * Contextual information passed into logical services which require it.
 */
public interface QueryRuntimeContext {
    /**
     * Contextual {@link ParameterBindings}.
     */
    ParameterBindings getParameterBindings();

    /**
     * Contextual {@link ParameterPage}
     *
     * @return convenience method for bindings or passing through calls.
     */
    ParameterPage getParameterPage();

    /**
     * Observe query alerts.
     *
     * @return source for observation.
     */
    QueryAlertObserver getQueryAlertObserver();

    /**
     * Looks up a registered service.
     *
     * @param clazz of service
     * @param <T>   type of service
     * @return Optional of service (if registered)
     */
    <T> Optional<T> getService(Class<T> clazz);

    /**
     * Code to assign to query service issues.
     * @return issue code
     */
    int getIssueCode();
}
