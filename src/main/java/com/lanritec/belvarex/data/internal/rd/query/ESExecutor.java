/*
 * Resolves report query definitions against Elasticsearch for the platform's physical query layer.
 * resolve translates the legacy report content into a searcher request, wraps it in an
 * ESResolvedQueryImpl, runs ESQueryResolver over it and then resolves the legacy content too. Any
 * failure becomes a FailedResolvedQuery holding the collected alerts, unless a custom index name
 * was requested, in which case an exception is thrown instead. checkGuardrails runs only the
 * guardrails resolver and returns the alerts it raised. Each instance owns one index-mappings
 * cache, which the constructor subscribes to search events.
 */
package com.lanritec.belvarex.data.internal.rd.query;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.data.external.query.ContentExecutionException;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.external.service.SearchEventService;
import com.lanritec.belvarex.data.internal.rd.query.resolution.BaseReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESGuardrailsResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESIndexMappingsCache;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESQueryResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESResolvedQueryImpl;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESUnexpectedResolutionFailureAlert;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ReportTranslations;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ReportingResolverProvider;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class ESExecutor implements PhysicalQueryExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ESExecutor.class);

  private final ReportTranslations reportTranslations;
  private Supplier<ModulesBridge> modulesBridgeSupplier;
  /**
   * Owned by this executor and fed by the search events it gets once the constructor subscribes
   * it. It is passed to every ESQueryResolver built in resolve.
   */
  private final ESIndexMappingsCache mappingsCache;
  private final ResolutionServices resolutionServices;
  private final SearchEventService searchEventService;
  private final ReportingResolverProvider reportingResolverProvider;

  /**
   * Production entry point: builds a fresh ReportTranslations and takes the other collaborators
   * from the caller.
   */
  public static ESExecutor create(
      ResolutionServices resolutionServices,
      Supplier<ModulesBridge> modulesBridgeSupplier,
      ReportingResolverProvider reportingResolverProvider) {
    return new ESExecutor(
        ReportTranslations.create(),
        resolutionServices,
        modulesBridgeSupplier,
        reportingResolverProvider);
  }

  @VisibleForTesting
  ESExecutor(
      ReportTranslations reportTranslations,
      ResolutionServices resolutionServices,
      Supplier<ModulesBridge> modulesBridgeSupplier,
      ReportingResolverProvider reportingResolverProvider) {
    this.reportTranslations = reportTranslations;
    this.modulesBridgeSupplier = modulesBridgeSupplier;
    this.reportingResolverProvider = reportingResolverProvider;
    this.mappingsCache = new ESIndexMappingsCache();
    this.resolutionServices = resolutionServices;
    this.searchEventService = Services.getDefaultSearchEventService();
    // Every executor instance registers its own cache with the default search event service.
    searchEventService.subscribe(mappingsCache);
  }

  @Override
  public QueryAlertSource checkGuardrails(QueryDefinition query, PRThread thread) {
    ReportQueryDefinition reportDefinition = (ReportQueryDefinition) query.clone(thread);
    ParameterPage parameterPage = new ParameterPage();
    // No searcher request is built for a guardrails check, so null is passed. The object serves
    // only to collect alerts and is returned as the alert source.
    ESResolvedQueryImpl resolvedQuery = new ESResolvedQueryImpl(
        resolutionServices,
        modulesBridgeSupplier,
        null,
        reportDefinition.getLegacyStructure(ReportContent.class),
        reportDefinition,
        parameterPage,
        thread);
    BaseReportExecutionContext<ESLegacyResolvedQuery> context =
        new BaseReportExecutionContext<>(thread, resolvedQuery, reportDefinition,
            parameterPage);
    // Routes each alert raised by the guardrails resolver into resolvedQuery.
    context.setAlertObserver(resolvedQuery::addAlert);
    new ESGuardrailsResolver(reportingResolverProvider).resolve(context);
    return resolvedQuery;
  }

  @Override
  public ResolvedQuery resolve(QueryDefinition query, ParameterPage parameters, PRThread thread) {

    ReportQueryDefinition reportDefinition = (ReportQueryDefinition) query.clone(thread);
    ReportContent qry = reportDefinition.getLegacyStructure(ReportContent.class);

    ESResolvedQueryImpl res = null;
    try {
      // Clears the results page's messages before resolving, so the page starts this resolution
      // with none. A missing page is skipped.
      clearMessages(thread, qry);

      ClipboardPage contentPage = reportDefinition.getInputPage();
      // A null translation becomes an IllegalStateException, which the catch below turns into a
      // failed result like any other error.
      PegaSearcherRequest searcherRequest = Optional
          .ofNullable(reportTranslations.translateBase(qry, contentPage, parameters, thread))
          .orElseThrow(IllegalStateException::new);

      res = new ESResolvedQueryImpl(
          resolutionServices,
          modulesBridgeSupplier,
          searcherRequest,
          reportDefinition.getLegacyStructure(ReportContent.class),
          reportDefinition,
          parameters,
          thread);
      ESLegacyResolvedQuery resolvedQuery = new ESQueryResolver(reportingResolverProvider, res,
          mappingsCache)
          .resolve(reportDefinition, parameters, thread);
      // Both checks throw IllegalStateException. This sends a null resolution, or a
      // translateResolved that returns false, down the same failure path.
      Preconditions.checkState(resolvedQuery != null);
      Preconditions.checkState(reportTranslations.translateResolved(resolvedQuery, reportDefinition));

      qry.getBasicInfo().setRowLevelSecurityApplied(resolvedQuery.isRowLevelSecurityApplied());

      // Also resolves the legacy report content; failures there are only logged
      legacyReportResolve(parameters, thread, reportDefinition);

      return resolvedQuery;
    } catch (Exception e) {
      if (oLog.isWarnEnabled()) {
        oLog.warn("Elasticsearch report resolving failed.", e);
      }
      // Prefers the alerts already gathered by res. If res was never built, or it raised none, a
      // single ESUnexpectedResolutionFailureAlert wrapping the exception is used instead. Either
      // way, a failed result always carries at least one alert.
      Iterable<QueryExecutionAlert> alerts =
          Iterables.isEmpty(getAlerts(res)) ? ImmutableList.of(
              new ESUnexpectedResolutionFailureAlert("Elasticsearch report resolving failed",
                  reportDefinition, res, e)) : getAlerts(res);
      // When pyCustomIndexName is set, this throws. The caller then gets an exception carrying the
      // alerts instead of a FailedResolvedQuery.
      skipFallbackIfRequired(parameters, e, alerts);
      return new FailedResolvedQuery(reportDefinition.getClassName(), reportDefinition, alerts);
    }
  }

  /**
   * Exceptions here are logged and swallowed, so they never turn an otherwise successful
   * resolution into a failure.
   */
  private void legacyReportResolve(ParameterPage parameters, PRThread thread,
      ReportQueryDefinition reportDefinition) {
    try {
      reportTranslations.requiredReportContentResolve(reportDefinition.getLegacyStructure(
          ReportContent.class), parameters, thread);
    } catch (Exception e) {
      if (oLog.isWarnEnabled()) {
        oLog.warn(e);
      }
    }
  }

  private void skipFallbackIfRequired(ParameterPage parameters, Exception cause,
      Iterable<QueryExecutionAlert> alerts) {
    if (StringUtils.isNotBlank(
        parameters.getString("pyCustomIndexName"))) {
      throw new ESCustomIndexExecutionException(cause, alerts);
    }
  }

  /**
   * Covers an exception thrown before res was assigned, which yields an empty alert list.
   */
  private Iterable<QueryExecutionAlert> getAlerts(ESResolvedQueryImpl res) {
    return res == null ? ImmutableList.of() : res.getAlerts();
  }

  private void clearMessages(PRThread thread, ReportContent qry) {
    ClipboardPage resultPage = thread.getPublicAPI()
        .findPage(qry.getBasicInfo().getResultsPageName());
    if (resultPage != null) {
      resultPage.clearMessages();
    }
  }

  @Override
  public DataStoreID getDataStoreID() {
    return DataStoreID.ES;
  }

  /**
   * Callers that catch this exception can read its alerts through QueryAlertSource. The list is
   * transient, so it is not kept when the exception is serialized.
   */
  private static class ESCustomIndexExecutionException extends ContentExecutionException implements
      QueryAlertSource {

    private ESCustomIndexExecutionException(Throwable rootCause,
        Iterable<QueryExecutionAlert> alerts) {
      super(rootCause);
      this.alerts = ImmutableList.copyOf(alerts);
    }

    private static final long serialVersionUID = 1L;
    private final transient Iterable<QueryExecutionAlert> alerts;

    @Override
    public Iterable<QueryExecutionAlert> getAlerts() {
      return alerts;
    }
  }

}
