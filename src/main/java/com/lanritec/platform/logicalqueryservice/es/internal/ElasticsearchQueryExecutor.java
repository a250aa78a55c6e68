/*
 * Runs and validates segmented queries against the Elasticsearch data store, and reports whether
 * that store can take a query right now. Both execute and validate first require a
 * SegmentedQueryDefinition. They then hand the query, the caller's context and the context
 * transformer to the shared QueryPipeline. The pipeline calls back into a lambda that gets the
 * resolution or validation phases the composer builds for this class. Availability depends on two
 * dynamic system settings and on the preferredDataStores parameter, with settings read fresh
 * through the provider on every call.
 */
package com.lanritec.platform.logicalqueryservice.es.internal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.QueryExecutorStatus;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryServiceInfo;
import com.lanritec.platform.logicalqueryservice.QueryValidationResults;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryPhaseComposer;
import com.lanritec.platform.logicalqueryservice.datastores.QueryPipeline;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;

import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

public class ElasticsearchQueryExecutor implements DatastoreQueryExecutor {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Parameter-page key that may limit which data store serves the query; getStatus accepts only a
   * missing value or exactly "ES".
   */
  private static final String PREFERRED_DATA_STORES = "preferredDataStores";
  private static final String ES_FEATURE_TOGGLE = "reporting/searchdata/enabled";
  private static final String REPORTING_RULESET = "Pega-Reporting";
  private static final String PEGA_RULES_RULESET = "Pega-RULES";
  private static final String INDEXING_FEATURE_TOGGLE = "indexing/enabled";

  private final QueryPhaseComposer composer;
  private final Provider<SystemSettings> systemSettings;
  private final QueryPipeline pipeline;
  private final ElasticsearchQueryRuntimeContextTransformer queryRuntimeContextTransformer;

  @Inject
  public ElasticsearchQueryExecutor(
      QueryPipeline pipeline,
      Provider<SystemSettings> systemSettings,
      QueryPhaseComposer queryPhaseComposer,
      ElasticsearchQueryRuntimeContextTransformer queryRuntimeContextTransformer) {

    // Each dependency is required up front, so a missing binding fails at construction rather than
    // on the first query.
    this.pipeline = Objects.requireNonNull(pipeline);
    this.systemSettings = Objects.requireNonNull(systemSettings);
    this.composer = Objects.requireNonNull(queryPhaseComposer);
    this.queryRuntimeContextTransformer = Objects.requireNonNull(queryRuntimeContextTransformer);
  }

  @Override
  public ClipboardPage execute(QueryDefinition query, QueryRuntimeContext context) {
    // Throws IllegalStateException before the pipeline is touched if the query is not segmented.
    SegmentedQueryDefinition compositeDefinition = toCompositeDefinition(query);

    return pipeline.execInContext(
        compositeDefinition,
        context,
        queryRuntimeContextTransformer,
        (d, c) -> {
          // getClass() here is the executor's runtime class, so the composer picks the phases
          // registered for it; a subclass would get its own set. The phase's result and the same
          // compositeDefinition are then passed to processQuery with the transformed context c.
          QueryExecutionPhase<QueryResolutionContext<ResolvedQuery>, QueryDefinition, ResolvedQuery>
              resolutionPhase = composer.composeExecutionPhases(getClass());
          return pipeline.processQuery(
              resolutionPhase.execute(c, d), compositeDefinition, c);
        });
  }

  @Override
  public QueryValidationResults validate(QueryDefinition query, QueryRuntimeContext context) {
    SegmentedQueryDefinition compositeDefinition = toCompositeDefinition(query);

    Set<QueryIssue> issues =
        pipeline.validateInContext(
            QueryPipeline.ValidationSettings.DEFAULT_SETTINGS,
            compositeDefinition,
            context,
            queryRuntimeContextTransformer,
            (d, c) -> {
              QueryValidationPhase<QueryResolutionContext<ResolvedQuery>, QueryDefinition>
                  validationPhase = composer.composeValidationPhases(getClass());
              // The phase's return value is unused here; any issues reach the caller only through
              // the set that validateInContext returns.
              validationPhase.validate(c, d);
              // The lambda has to return a value, but validation has nothing to hand back.
              return null;
            });

    // An empty issue set becomes a plain success; otherwise every collected issue goes into the
    // result.
    return issues.isEmpty()
        ? QueryValidationResults.success()
        : QueryValidationResults.ofIssues(issues);
  }

  @Override
  public QueryExecutorStatus getStatus(QueryServiceInfo serviceInfo) {

    String preferredDataStores =
        serviceInfo.getParameterPage().getString(PREFERRED_DATA_STORES);

    // Both toggles must parse as true before the preference is considered at all.
    if (isElasticsearchFeatureEnabled() && isIndexingEnabled()) {
      // The match is exact and case-sensitive: null or "ES" gives AVAILABLE, while "es" or "ES,DB"
      // gives UNAVAILABLE.
      if (preferredDataStores == null
          || "ES".equals(preferredDataStores)) {
        return QueryExecutorStatus.AVAILABLE;
      }
    }
    return QueryExecutorStatus.UNAVAILABLE;
  }

  @Override
  public int getPriority() {
    // Priority comes from the ES entry of the data store enum rather than a local constant, so it
    // stays in step with other executors that use the same enum.
    return PhysicalQueryExecutor.DataStoreID.ES.getPriority();
  }

  private SegmentedQueryDefinition toCompositeDefinition(QueryDefinition query) {
    // instanceof is false for null, so a null query also fails here with IllegalStateException.
    Preconditions.checkState(query instanceof SegmentedQueryDefinition);
    return (SegmentedQueryDefinition) query;
  }

  private boolean isElasticsearchFeatureEnabled() {
    return readDSSFlag(REPORTING_RULESET, ES_FEATURE_TOGGLE);
  }

  private boolean isIndexingEnabled() {
    return readDSSFlag(PEGA_RULES_RULESET, INDEXING_FEATURE_TOGGLE);
  }

  private boolean readDSSFlag(String rulesetName, String flagName) {
    // Boolean.parseBoolean is true only for "true" in any letter case, so a null or any other
    // string reads as disabled.
    return Boolean.parseBoolean(systemSettings.get().getDynamic(rulesetName, flagName, true));
  }
}
