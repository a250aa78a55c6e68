package com.lanritec.platform.logicalqueryservice.datastores;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextTransformer;

import java.util.Optional;
import java.util.Set;

/**
 * The QueryPipeline define the contract to process the execution pipeline of a QueryDefinition through
 * either transformation or execution.
 */
public interface QueryPipeline {
    /**
     * The two methods that take a transformer build a new context from the given one through the
     * transformer and run the action in it; the original context is not changed.
     */
    String VERSION = "$Id:$";

    /**
     * Validation settings, including a legacy validation mode.
     */
    enum ValidationSettings {DEFAULT_SETTINGS, LEGACY_VALIDATION_MODE}

    /**
     * Performs query execution in {@code QueryRuntimeContext} {@code context} provided through {@code transformer}
     *
     * @param queryDefinition  the logical query
     * @param context The Initial Context
     * @param transformer A transformer which creates the modified context.
     * @param action The action to perform in the transformed context
     * @return the query result
     */
    <C extends QueryRuntimeContext, B extends QueryRuntimeContextBuilder<B>, T extends QueryRuntimeContextTransformer<C, B>> ClipboardPage execInContext(QueryDefinition queryDefinition, QueryRuntimeContext context, T transformer, ContextualizedAction<ClipboardPage, C> action);

    /**
     * Performs query validation in {@code QueryRuntimeContext} {@code context} provided through {@code transformer}
     *
     * @param validationSettings {@code ValidationSettings} enum value
     * @param queryDefinition    the logical query
     * @param context            The Initial Context
     * @param transformer        A transformer which creates the modified context information copied to the delegate context.
     * @param action             The action to perform in the transformed context
     * @return A set of {@code QueryIssues} after validation.
     */
    <C extends QueryRuntimeContext, B extends QueryRuntimeContextBuilder<B>, T extends QueryRuntimeContextTransformer<C, B>> Set<QueryIssue> validateInContext(ValidationSettings validationSettings, QueryDefinition queryDefinition, QueryRuntimeContext context, T transformer, ContextualizedAction<ClipboardPage, C> action);

    /**
     * Processes a query in its resolved form
     *
     * @param resolvedQuery  Resolved form used for execution
     * @param segmentedQueryDefinition    the segmented logical query
     * @param context        The Initial Context
     * @return ClipboardPage contain query processing result
     */
    ClipboardPage processQuery(Optional<ResolvedQuery> resolvedQuery, SegmentedQueryDefinition segmentedQueryDefinition, QueryRuntimeContext context);

    /**
     * An action performed with a query definition in a specific runtime context.
     *
     * @param <R> The result type
     * @param <C> The runtime context type
     */
    @FunctionalInterface
    interface ContextualizedAction<R, C extends QueryRuntimeContext> {
        /**
         * Execution entry points within a QueryExecutor phase.
         *
         * @param queryDefinition the LQS query definition.
         * @param context         specific runtime context.
         * @return result of execution.
         */
        R performInContext(QueryDefinition queryDefinition, C context) throws Exception;
    }
}
