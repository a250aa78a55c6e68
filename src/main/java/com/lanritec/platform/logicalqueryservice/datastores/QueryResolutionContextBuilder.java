package com.lanritec.platform.logicalqueryservice.datastores;

import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextBuilder;

/**
 * {@link QueryResolutionContextBuilder} defines fluent query runtime context methods.
 */
public interface QueryResolutionContextBuilder<Q extends ResolvedQuery, T extends QueryResolutionContextBuilder<Q, T>> extends QueryRuntimeContextBuilder<T> {
    /**
     * Adds a resolved query to the fluent runtime-context builder; the self type T keeps chained
     * calls typed.
     */
    String VERSION = "$Id:$";

    /**
     * Maps resolved query to runtime context.
     * @param resolvedQuery The resolved query.
     * @return The resulting runtime context builder.
     */
    T withResolvedQuery(Q resolvedQuery);

    /**
     * {@link QueryRuntimeContext}s are any maps of attributes accessible during validation and query execution.
     *
     * @return An instance of {@link QueryRuntimeContext} ready for use in {@link QueryExecutor} and sibling phases.
     */
    @Override
    QueryResolutionContext<Q> build();
}
