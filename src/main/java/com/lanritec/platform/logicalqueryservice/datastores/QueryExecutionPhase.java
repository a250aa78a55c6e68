package com.lanritec.platform.logicalqueryservice.datastores;

import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.util.Optional;

/**
 * {@link QueryExecutionPhase} defines the contract for the phase which executes the query.
 *
 * @param <T> An implementation of {@link QueryRuntimeContext} which may be needed for execution.
 * @param <U> An implementation of {@link QueryDefinition} describing the logical query.
 * @param <V> An implementation of {@link ResolvedQuery} for the target data store.
 */
public interface QueryExecutionPhase<T extends QueryRuntimeContext, U extends QueryDefinition, V extends ResolvedQuery> {
    /**
     * Executes the query into a data store which returns the query result
     * @param context specific runtime context.
     * @param definition the logical query.
     * @return Optional of query result.
     */
    Optional<V> execute(T context, U definition);
}
