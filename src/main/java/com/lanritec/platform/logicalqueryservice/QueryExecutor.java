package com.lanritec.platform.logicalqueryservice;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.QueryDefinition;

/**
 * Logical service for executing queries.
 *  Implementors will typically provide this service to retrieve data from a datastore or collection of datastores.
 */
public interface QueryExecutor {
    /**
     * Runs a logical query (if it is valid).
     * @param query The query to run.
     * @param context A {@link QueryRuntimeContext} with
     *  supporting information for query execution.
     * @return A page with the query results.
     */
    ClipboardPage execute(QueryDefinition query, QueryRuntimeContext context);

    /**
     * Check the query for validity.
     * Note that it is possible for a query to be "valid" and produce an error during execution.
     * @param query The query to evaluate.
     * @param context A {@link QueryRuntimeContext} with
     *  supporting information for query validation.
     * @return {@link QueryValidationResults} containing information about any identified validation issues.
     */
    QueryValidationResults validate(QueryDefinition query, QueryRuntimeContext context);

}
