package com.lanritec.platform.logicalqueryservice.datastores;

import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

/**
 * {@link QueryValidationPhase} is responsible for defining execution when validating a datastore projection. Expect
 * {@link com.lanritec.platform.logicalqueryservice.QueryExecutor#validate(QueryDefinition, QueryRuntimeContext)} and its respective {@code QueryPhaseHandler}'s to build types and pass them here.
 *
 * @see QueryPipeline
 */
public interface QueryValidationPhase<T extends QueryRuntimeContext, U extends QueryDefinition> {
    /**
     * Validate the query within the context of the executor
     *
     * @param context         The {@link QueryRuntimeContext} with the returned querySource and other execution details.
     * @param queryDefinition The {@link QueryDefinition} to validate.
     */
    void validate(T context, U queryDefinition);
}
