package com.lanritec.platform.logicalqueryservice.datastores;

import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;

/**
 * {@link QueryPhaseComposer}'s primary responsibility is to function as a registry, supplying the correct
 * validation phases and execution phases based on the {@link DatastoreQueryExecutor} to be executed.
 */
public interface QueryPhaseComposer {
    /**
     * Both lookups are keyed by executor class; the type parameters are chosen by the caller, not
     * checked against the registry.
     */
    String VERSION = "$Id:$";

    /**
     * Returns the {@link QueryValidationPhase} for the given executor type.
     *
     * @param datastoreExecutor The type of {@link DatastoreQueryExecutor} which will run the query
     * @return the composed validation phase
     */
    <Q extends ResolvedQuery, C extends QueryResolutionContext<Q>> QueryValidationPhase<C, QueryDefinition> composeValidationPhases(Class<? extends DatastoreQueryExecutor> datastoreExecutor);

    /**
     * Returns the {@link QueryExecutionPhase} for the given executor type.
     *
     * @param datastoreExecutor The type of {@link DatastoreQueryExecutor} which will run the query
     * @return the composed execution phase
     */
    <Q extends ResolvedQuery, C extends QueryResolutionContext<Q>> QueryExecutionPhase<C, QueryDefinition, Q> composeExecutionPhases(Class<? extends DatastoreQueryExecutor> datastoreExecutor);
}
