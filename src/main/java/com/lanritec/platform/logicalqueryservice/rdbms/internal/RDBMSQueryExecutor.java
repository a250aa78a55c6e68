/*
 * Validates and executes query definitions for the relational data store by handing each request
 * to the shared QueryPipeline, along with a fresh context transformer and a callback. Both
 * validate and execute first require the definition to be a SegmentedQueryDefinition. They then
 * let the pipeline transform the runtime context and call back into processQuery. processQuery
 * resolves the engine query through the injected physical executor and passes the result back to
 * the pipeline. Availability comes from a parameter-page setting, and priority reuses the RDBMS
 * data store priority.
 */
package com.lanritec.platform.logicalqueryservice.rdbms.internal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.QueryExecutorStatus;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryServiceInfo;
import com.lanritec.platform.logicalqueryservice.QueryValidationResults;
import com.lanritec.platform.logicalqueryservice.datastores.QueryPipeline;
import com.lanritec.platform.logicalqueryservice.rdbms.inject.RDBMS;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Implementation of the DatastoreQueryExecutor for the RDBMS data store. It delegates all operations to {@linkplain QueryPipeline}.
 */
public class RDBMSQueryExecutor implements DatastoreQueryExecutor {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Parameter-page key read by getStatus; any value other than exactly "RDBMS" makes this
     * executor report itself unavailable.
     */
    private static final String PREFERRED_DATA_STORES = "preferredDataStores";

    private final PhysicalQueryExecutor physicalRDBMSExecutor;
    private final QueryPipeline pipeline;

    @Inject
    public RDBMSQueryExecutor(@RDBMS PhysicalQueryExecutor aPhysicalRDBMSExecutor, QueryPipeline aPipeline) {
        // Both dependencies are checked here, so a missing binding fails at construction rather
        // than at the first query.
        physicalRDBMSExecutor = Objects.requireNonNull(aPhysicalRDBMSExecutor);
        pipeline = Objects.requireNonNull(aPipeline);
    }

    @Override
    public QueryValidationResults validate(QueryDefinition definition, QueryRuntimeContext context) {
        SegmentedQueryDefinition queryDef = toCompositeDefinition(definition);
        // When the pipeline invokes this callback, it still runs processQuery so resolution is
        // exercised, but the resulting page is discarded by returning null. Only the issues the
        // pipeline collects decide the outcome.
        Set<QueryIssue> issues = pipeline.validateInContext(QueryPipeline.ValidationSettings.LEGACY_VALIDATION_MODE, queryDef, context,
                new RDBMSQueryRuntimeContextTransformer(), (optEngineQuery, transformedContext) -> {
                    processQuery(transformedContext, queryDef, optEngineQuery);
                    return null;
                });
        return issues.isEmpty() ? QueryValidationResults.success() : QueryValidationResults.ofIssues(issues);
    }

    @Override
    public QueryExecutorStatus getStatus(QueryServiceInfo serviceInfo) {
        String runtimeSpecifiedDataStore = serviceInfo.getParameterPage().getString(PREFERRED_DATA_STORES);

        // Examples: a null setting gives AVAILABLE, "RDBMS" gives AVAILABLE, and "rdbms" or any
        // other store name gives UNAVAILABLE, because the comparison is case-sensitive.
        boolean rdbmsQueryExecutorUnavailable = runtimeSpecifiedDataStore != null && !"RDBMS".equals(runtimeSpecifiedDataStore);
        return rdbmsQueryExecutorUnavailable ? QueryExecutorStatus.UNAVAILABLE : QueryExecutorStatus.AVAILABLE;
    }

    @Override
    public int getPriority() {
        return PhysicalQueryExecutor.DataStoreID.RDBMS.getPriority();
    }

    private ClipboardPage processQuery(QueryRuntimeContext transformedContext,
                                       SegmentedQueryDefinition queryDef,
                                       QueryDefinition optEngineQuery) {
        // The thread from the context's service lookup takes precedence, and ThreadContainer.get()
        // is only the fallback; if both yield null, checkState throws IllegalStateException.
        PRThread thread = transformedContext.getService(PRThread.class).orElse(ThreadContainer.get());
        Preconditions.checkState(thread != null);
        // Resolution uses the transformed context's parameter page, not the caller's original one.
        // Optional.of throws NullPointerException if resolve returns null.
        return pipeline.processQuery(Optional.of(physicalRDBMSExecutor.resolve(optEngineQuery,
                transformedContext.getParameterPage(), thread)), queryDef, transformedContext);
    }

    @Override
    public ClipboardPage execute(QueryDefinition definition, QueryRuntimeContext context) {
        SegmentedQueryDefinition compositeDefinition = toCompositeDefinition(definition);
        return performExecution(compositeDefinition, context);
    }

    private ClipboardPage performExecution(SegmentedQueryDefinition queryDef, QueryRuntimeContext context) {
        // A new transformer is created per call, so no transformer state carries over between
        // executions.
        return pipeline.execInContext(queryDef, context,
                new RDBMSQueryRuntimeContextTransformer(),
                (rdbmsQuery, transformedContext) -> processQuery(transformedContext, queryDef, rdbmsQuery));
    }

    private SegmentedQueryDefinition toCompositeDefinition(QueryDefinition aDefinition) {
        // Any other definition type, including null because instanceof is false for null, raises
        // IllegalStateException before the cast.
        Preconditions.checkState(aDefinition instanceof SegmentedQueryDefinition);
        return (SegmentedQueryDefinition) aDefinition;
    }

}
