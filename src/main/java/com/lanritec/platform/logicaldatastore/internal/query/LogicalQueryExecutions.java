/*
 * Chooses which physical data stores (RDBMS or ES) run a logical query and wraps the outcome for
 * callers. Executors are kept in priority order, and each call builds a composite selection
 * strategy from the caller's preferred store, the query's approximation flag and dynamic system
 * settings. Execution resolves the query on each accepted executor in turn, stops at the first one
 * that yields an executable query, and publishes alerts from every resolution. Guardrail checks
 * run on all accepted executors and hand the collected alerts to a guardrails alert service.
 */
package com.lanritec.platform.logicaldatastore.internal.query;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertService;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.QueryExecutor;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicaldatastore.query.QueryExecutions;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

public class LogicalQueryExecutions implements QueryExecutions {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String PREFERRED_DATA_STORES = "preferredDataStores";
  private static final String ES_FEATURE_TOGGLE = "reporting/searchdata/enabled";
  private static final String REPORTING_RULESET = "Pega-Reporting";
  private static final String PEGA_RULES_RULESET = "Pega-RULES";
  private static final String INDEXING_FEATURE_TOGGLE = "indexing/enabled";

  /**
   * This is the default lookup from store name to a strategy that accepts only that store. The
   * keys are the enum names, so a preference string must match them exactly.
   */
  private static final Map<String, DataStoreSelectStrategy> STRATEGY_BY_DATA_STORE = ImmutableMap.of(
          PhysicalQueryExecutor.DataStoreID.RDBMS.name(), new DefaultDataStoreSelectStrategy(PhysicalQueryExecutor.DataStoreID.RDBMS),
          PhysicalQueryExecutor.DataStoreID.ES.name(), new DefaultDataStoreSelectStrategy(PhysicalQueryExecutor.DataStoreID.ES)
  );
  private static final LogHelper LOGGER = new LogHelper(LogicalQueryExecutions.class);

  /**
   * The map is sorted by DataStoreID priority, so iterating its values gives the order in which
   * stores are tried.
   */
  private final Map<PhysicalQueryExecutor.DataStoreID, PhysicalQueryExecutor> physicalQueryExecutors;
  private final Map<String, DataStoreSelectStrategy> strategyByDataStore;
  private final QueryAlertService queryAlertService;
  private final Provider<SystemSettings> settingsProvider;
  private final SearchConfig searchConfig;

  @Inject
  public LogicalQueryExecutions(
          Provider<SystemSettings> settingsProvider,
          QueryAlertService alertService,
          Set<PhysicalQueryExecutor> physicalExecutors,
          SearchConfig searchConfig
  ) {
    this(settingsProvider, alertService, physicalExecutors, STRATEGY_BY_DATA_STORE, searchConfig);
  }

  @VisibleForTesting
  LogicalQueryExecutions(
          Provider<SystemSettings> settingsProvider,
          QueryAlertService queryAlertService,
          Set<PhysicalQueryExecutor> physicalExecutors,
          Map<String, DataStoreSelectStrategy> strategyByDataStore,
          SearchConfig searchConfig
  ) {
    // Selection always draws from this map, so a null or empty map is rejected at construction.
    Preconditions.checkArgument(strategyByDataStore != null && !strategyByDataStore.isEmpty());
    this.queryAlertService = Objects.requireNonNull(queryAlertService);
    this.settingsProvider = Objects.requireNonNull(settingsProvider);
    this.strategyByDataStore = ImmutableMap.copyOf(strategyByDataStore);
    this.physicalQueryExecutors
            = extractExecutors(Objects.requireNonNull(physicalExecutors));
    this.searchConfig = Objects.requireNonNull(searchConfig);
  }

  private Map<PhysicalQueryExecutor.DataStoreID, PhysicalQueryExecutor> extractExecutors(
          Set<PhysicalQueryExecutor> physicalExecutors) {
    // Keys compare by priority alone. When two executors share a data store ID, whichever is
    // iterated later replaces the earlier one.
    Map<PhysicalQueryExecutor.DataStoreID, PhysicalQueryExecutor> orderedExecutors
            = new TreeMap<>(Comparator.comparingInt(PhysicalQueryExecutor.DataStoreID::getPriority));
    physicalExecutors.forEach(executor -> {
      PhysicalQueryExecutor replaced = orderedExecutors.put(executor.getDataStoreID(), executor);
    });
    return orderedExecutors;
  }

  @Override
  public void checkGuardrails(QueryDefinition query, PRThread prThread) {
    // Guardrail alerts are delivered through a PegaAPI, so without one the check is logged and
    // skipped.
    if (!(prThread.getPublicAPI() instanceof PegaAPI)) {
      LOGGER.warn("Missing PegaAPI. Skip validation.");
      return;
    }

    // No parameter page is available here, so an empty preference string is passed instead of a
    // store chosen by the caller.
    DataStoreSelectStrategy strategy = createSelectionStrategy(query);

    ImmutableList.Builder<QueryExecutionAlert> alerts = ImmutableList.builder();
    // Unlike execution, every accepted executor is checked, and their alerts are merged into one
    // list.
    physicalQueryExecutors.values().stream().filter(strategy::accept).forEach(element -> alerts.addAll(element
            .checkGuardrails(query, prThread).getAlerts()));

    new GuardrailsAlertService((PegaAPI) prThread.getPublicAPI()).notifyAlerts(alerts.build());
  }

  @Override
  public QueryExecutor executor(QueryDefinition query, ParameterPage params, PRThread prThread) {
    try {
      return doExecutor(query, params, prThread);
    } catch (Exception e) {
      // Exceptions that carry alerts have those alerts published, then are rethrown unchanged.
      if (e instanceof QueryAlertSource) {
        queryAlertService.notifyAlerts((QueryAlertSource) e);
      }
      throw e;
    }
  }

  private DataStoreSelectStrategy createSelectionStrategy(QueryDefinition query) {
    return createSelectionStrategy(query, "");
  }

  private DataStoreSelectStrategy createSelectionStrategy(QueryDefinition query, ParameterPage parameterPage) {
    return createSelectionStrategy(query, parameterPage.getString(PREFERRED_DATA_STORES));
  }

  private DataStoreSelectStrategy createSelectionStrategy(QueryDefinition query, String preferredDataStores) {
    return new GlobalExecutorSelectionStrategy(getStrategies(query.isApproximationAllowed(), preferredDataStores));
  }


  private ResolvedQuery resolve(QueryDefinition query, ParameterPage params, PRThread prThread, PhysicalQueryExecutor executor) {
    try {
      // Step status is cleared before every attempt, so state left by an earlier executor or step
      // does not affect this resolution.
      prThread.getStepStatus().clear();
      return executor.resolve(query, params, prThread);
    } catch (Exception e) {
      // The failing store ID is logged and the exception rethrown, which ends the loop in
      // doExecutor without trying later stores.
      LOGGER.warn(String.format("Resolution for executor %s unsuccessful", executor.getDataStoreID()), e);
      throw e;
    }

  }

  /**
   * Tries the accepted executors in priority order, pushes each resolution onto a stack and breaks
   * at the first executable one. Popping then yields that executable resolution or, if none was
   * executable, the last one attempted. For example, with two accepted stores where the first
   * resolves non-executable and the second executable, the second is returned. With no accepted
   * executor the stack stays empty and checkState throws IllegalStateException.
   */
  private QueryExecutor doExecutor(QueryDefinition query, ParameterPage params, PRThread prThread) {
    Deque<ResolvedQuery> resolvedQueries = Queues.newArrayDeque();

    DataStoreSelectStrategy strategy = createSelectionStrategy(query, params);

    Iterable<PhysicalQueryExecutor> acceptedExecutors = physicalQueryExecutors.values().stream().filter(strategy::accept).collect(Collectors.toList());
    for (PhysicalQueryExecutor executor : acceptedExecutors) {
      Stopwatch resolvingTime = Stopwatch.createStarted();
      ResolvedQuery resolved = resolve(query, params, prThread, executor);
      resolvedQueries.push(resolved);

      // Alerts from every resolution are published, including non-executable ones that are later
      // discarded.
      queryAlertService.notifyAlerts(resolved);

      // Appending the Stopwatch adds its elapsed time at this point.
      String logMessage = executor.getClass().getSimpleName() + (resolved.executable().isPresent() ? " resolved executable query " : " resolved, not executable query ") + resolvingTime;

      LOGGER.info(logMessage);

      if (resolved.executable().isPresent()) {
        break;
      }
    }
    Preconditions.checkState(!resolvedQueries.isEmpty(), "Failed to find any matching data store for given query execution");
    return new LogicalQueryExecutor(resolvedQueries.pop(), prThread);
  }

  /**
   * A preference naming a known store yields only that store. Otherwise, if the ES conditions
   * hold, every configured store is eligible; if they do not, the method recurses with the RDBMS
   * name and approximation off. Example: preference ES gives just the ES strategy, while an
   * unrecognised preference with approximation allowed and all flags on gives both RDBMS and ES.
   */
  private Iterable<DataStoreSelectStrategy> getStrategies(boolean isApproximationAllowed, String preferredDataStores) {
    Optional<DataStoreSelectStrategy> requestedStrategy = Optional.ofNullable(strategyByDataStore.get(preferredDataStores));
    ImmutableList.Builder<DataStoreSelectStrategy> strategies = ImmutableList.builder();
    if (requestedStrategy.isPresent()) {
      strategies.add(requestedStrategy.get());
    } else if (isElasticSearchFeatureEnabled(isApproximationAllowed)) {
      strategies.addAll(strategyByDataStore.values());
    } else {
      strategies.addAll(getStrategies(false, PhysicalQueryExecutor.DataStoreID.RDBMS.name()));
    }
    return strategies.build();
  }

  private boolean isElasticSearchFeatureEnabled(boolean isApproximationAllowed) {
    // All four conditions must hold. Short-circuiting means settings are read only when the query
    // allows approximation.
    return isApproximationAllowed && isIndexingEnabled() && !searchConfig.isUsingSearchService() && isElasticSearchFeatureEnabled();
  }

  private boolean isElasticSearchFeatureEnabled() {
    return readDSSFlag(REPORTING_RULESET, ES_FEATURE_TOGGLE);
  }

  private boolean isIndexingEnabled() {
    return readDSSFlag(PEGA_RULES_RULESET, INDEXING_FEATURE_TOGGLE);
  }

  private boolean readDSSFlag(String rulesetName, String flagName) {
    // A missing setting defaults to true, so both flags count as on unless set otherwise.
    // parseBoolean treats any text other than true, ignoring case, as false.
    return Boolean.parseBoolean(settingsProvider.get().getDynamic(rulesetName, flagName, true));
  }
}
