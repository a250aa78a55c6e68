/*
 * Builds per-query issue trackers whose runtime context carries a composite alert observer. Each
 * public method makes a fresh insertion-ordered issue set and turns it into an observer through
 * the configured function. That observer is combined with the source context's own observer, and
 * execution trackers also put the injected handler-wide observer first. createTracker has the
 * context transformer rebuild the source context with that composite observer, then passes the
 * same set and the new context to the tracker factory. As a result, the tracker exposes exactly
 * the set its observer writes to.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.CompositeQueryAlertObserver;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextTransformer;
import com.lanritec.platform.logicalqueryservice.internal.alert.IssueQueryAlertObserver;
import com.lanritec.platform.logicalqueryservice.internal.datastores.issues.BasicIssueTracker;
import com.lanritec.platform.logicalqueryservice.internal.datastores.issues.QueryIssueTracker;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Inject;

public class QueryExceptionHandler {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper logger = new LogHelper(QueryExceptionHandler.class);

  /**
   * Used only by execution trackers, where it comes ahead of the source context's observer, so
   * validation never reports to it.
   */
  private final QueryAlertObserver queryAlertObserver;
  private final IssueTrackerFactory trackerFactory;
  /**
   * Turns a tracker's issue set into an observer; the default adds each reported issue to the set
   * through issues::add.
   */
  private final Function<Set<QueryIssue>, QueryAlertObserver> issuesToQueryObserverFunction;

  @Inject
  public QueryExceptionHandler(QueryAlertObserver queryAlertObserver) {
    this(Objects.requireNonNull(queryAlertObserver),
        BasicIssueTracker::new,
        issues -> new IssueQueryAlertObserver(logger, issues::add));
  }

  @VisibleForTesting
  QueryExceptionHandler(
      QueryAlertObserver queryAlertObserver,
      IssueTrackerFactory trackerFactory,
      Function<Set<QueryIssue>, QueryAlertObserver> issuesToQueryObserverFunction) {

    this.queryAlertObserver = Objects.requireNonNull(queryAlertObserver);
    this.trackerFactory = Objects.requireNonNull(trackerFactory);
    this.issuesToQueryObserverFunction = Objects.requireNonNull(issuesToQueryObserverFunction);
  }

  public <
          C extends QueryRuntimeContext,
          B extends QueryRuntimeContextBuilder<B>,
          T extends QueryRuntimeContextTransformer<C, B>>
      QueryIssueTracker<C> createValidationTracker(QueryRuntimeContext sourceContext, T contextTransformer) {

    // A new set per call keeps trackers from sharing issues; LinkedHashSet keeps first-report
    // order and drops issues that are equal to one already held.
    Set<QueryIssue> queryIssues = new LinkedHashSet<>();

    return createTracker(
        sourceContext,
        contextTransformer,
        queryIssues,
        CompositeQueryAlertObserver.ofNullable(
            new QueryAlertObserver[] {
              sourceContext.getQueryAlertObserver(), issuesToQueryObserverFunction.apply(queryIssues)
            }));
  }

  public <
          C extends QueryRuntimeContext,
          B extends QueryRuntimeContextBuilder<B>,
          T extends QueryRuntimeContextTransformer<C, B>>
      QueryIssueTracker<C> createExecutionTracker(QueryRuntimeContext sourceContext, T contextTransformer) {

    Set<QueryIssue> queryIssues = new LinkedHashSet<>();

    return createTracker(
        sourceContext,
        contextTransformer,
        queryIssues,
        CompositeQueryAlertObserver.ofNullable(
            new QueryAlertObserver[] {
              queryAlertObserver,
              sourceContext.getQueryAlertObserver(),
              issuesToQueryObserverFunction.apply(queryIssues)
            }));
  }

  private <
          C extends QueryRuntimeContext,
          B extends QueryRuntimeContextBuilder<B>,
          T extends QueryRuntimeContextTransformer<C, B>>
      QueryIssueTracker<C> createTracker(
          QueryRuntimeContext sourceContext,
          T contextTransformer,
          Set<QueryIssue> queryIssues,
          QueryAlertObserver queryAlertObserver) {

    // The builder callback swaps the composite observer into the transformed context, and that
    // context of type C is the one bound to the tracker together with the shared issue set.
    return trackerFactory.create(
        queryIssues,
        contextTransformer.transform(sourceContext, b -> b.withQueryAlertObserver(queryAlertObserver)));
  }

  /**
   * Seam for creating trackers; the public constructor uses BasicIssueTracker::new.
   */
  @FunctionalInterface
  interface IssueTrackerFactory {

    <C extends QueryRuntimeContext> QueryIssueTracker<C> create(Set<QueryIssue> queryIssues, C context);
  }
}
