package com.lanritec.belvarex.data.internal.rd.query;

import com.lanritec.belvarex.data.external.query.ContentExecutor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.query.QueryDefinition;

/**
 * Content executor that resolves a query of type T and executes the resolved query into a result of type R.
 */
public interface LogicalContentExecutor<T, R> extends ContentExecutor<T, R> {

    /**
     * Resolve content into a query that can be executed.
     *
     * @param content  content to resolve.
     * @param resolver parameters
     * @param thread   current thread
     */
    T resolveQuery(T content, ParameterPage resolver, PRThread thread);

    /**
     * Execute a resolved query returning the result.
     *
     * @param resolved   resolved representation of the query
     * @param definition query definition
     * @param resolver   parameters
     * @param thread     current thread
     * @return execution result
     */
    R executeResolved(T resolved, QueryDefinition definition, ParameterPage resolver, PRThread thread);
}
