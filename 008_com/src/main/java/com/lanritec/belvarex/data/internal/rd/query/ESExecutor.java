/*
 * Resolves report query definitions for the ES datastore and checks their guardrails. In resolve,
 * a clone of the definition is translated into a base searcher request and wrapped in an
 * ESResolvedQueryImpl. An ESQueryResolver then turns that wrapper into the resolved query, using
 * the index mappings cache shared across calls. The result is translated back into the definition,
 * and the legacy report content is resolved as a best effort. Any exception becomes a
 * FailedResolvedQuery that carries the alerts collected so far, or one unexpected-failure alert;
 * when a custom index name parameter is set, an exception carrying those alerts is thrown instead.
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
    /**
     * Passed unchanged into every ESResolvedQueryImpl this executor builds, both for guardrail
     * checks and for resolution.
     */
    private Supplier<ModulesBridge> modulesBridgeSupplier;
    /**
     * One cache per executor, shared by every ESQueryResolver created in resolve; it is subscribed
     * to the search event service in the constructor.
     */
    private final ESIndexMappingsCache mappingsCache;
    private final ResolutionServices resolutionServices;
    private final SearchEventService searchEventService;
    private final ReportingResolverProvider reportingResolverProvider;
  

    /**
     * Uses the default ReportTranslations; the package-visible constructor lets tests inject a
     * different one.
     */
    public static ESExecutor create(ResolutionServices resolutionServices, Supplier<ModulesBridge> modulesBridgeSupplier, ReportingResolverProvider reportingResolverProvider) {
        return new ESExecutor(ReportTranslations.create(), resolutionServices, modulesBridgeSupplier, reportingResolverProvider);
    }

    @VisibleForTesting
    ESExecutor(ReportTranslations reportTranslations, ResolutionServices resolutionServices, Supplier<ModulesBridge> modulesBridgeSupplier, ReportingResolverProvider reportingResolverProvider) {
        this.reportTranslations = reportTranslations;
        this.modulesBridgeSupplier = modulesBridgeSupplier;
        this.reportingResolverProvider = reportingResolverProvider;
        this.mappingsCache = new ESIndexMappingsCache();
        this.resolutionServices = resolutionServices;
        // The event service is looked up rather than injected, so the test constructor also
        // subscribes to the default service.
        this.searchEventService = Services.getDefaultSearchEventService();
        this.searchEventService.subscribe(mappingsCache);
    }

    /**
     * Builds a resolved query with a null searcher request and an empty ParameterPage, because
     * only guardrail rules are evaluated and no search is translated. The same object is returned
     * as the alert source. A definition that is not a ReportQueryDefinition fails the cast with
     * ClassCastException, which is not caught here.
     */
    public QueryAlertSource checkGuardrails(QueryDefinition query, PRThread thread) {
        ReportQueryDefinition reportDefinition = ((ReportQueryDefinition) query.clone(thread));
        ParameterPage parameterPage = new ParameterPage();
        ESResolvedQueryImpl resolvedQuery = new ESResolvedQueryImpl(resolutionServices, modulesBridgeSupplier,
            null, reportDefinition.getLegacyStructure(ReportContent.class), reportDefinition, parameterPage, thread);
        BaseReportExecutionContext<ESLegacyResolvedQuery> context = new BaseReportExecutionContext<>(
            thread, resolvedQuery, reportDefinition, parameterPage);
        // Must be set before resolve so that alerts raised by the guardrails resolver are added to
        // resolvedQuery.
        context.setAlertObserver(resolvedQuery::addAlert);
        new ESGuardrailsResolver(reportingResolverProvider).resolve(context);
        return resolvedQuery;
    }

    public ResolvedQuery resolve(QueryDefinition query, ParameterPage parameters, PRThread thread) {
        // The cast sits outside the try, so a non-report definition throws ClassCastException to
        // the caller instead of producing a FailedResolvedQuery.
        ReportQueryDefinition reportDefinition = ((ReportQueryDefinition) query.clone(thread));
        ReportContent qry = reportDefinition.getLegacyStructure(ReportContent.class);
        // Stays null until base translation succeeds, so an early failure leaves getAlerts empty
        // and selects the generic failure alert.
        ESResolvedQueryImpl res = null;
        try {
            clearMessages(thread, qry);
            ClipboardPage contentPage = reportDefinition.getInputPage();
            // A null base translation becomes an IllegalStateException, which the catch below
            // turns into a failed result.
            PegaSearcherRequest searcherRequest = Optional
                .ofNullable(reportTranslations.translateBase(qry, contentPage, parameters, thread))
                    .orElseThrow(IllegalStateException::new);
            res = new ESResolvedQueryImpl(resolutionServices, modulesBridgeSupplier,
                searcherRequest, reportDefinition.getLegacyStructure(ReportContent.class), reportDefinition, parameters, thread);
            // The resolver gets res, which collects alerts raised during resolution, together with
            // the shared mappings cache.
            ESLegacyResolvedQuery resolvedQuery = new ESQueryResolver(reportingResolverProvider, res, mappingsCache)
                .resolve(reportDefinition, parameters, thread);
            // Both checks throw IllegalStateException on failure: a null resolved query, or
            // translateResolved returning false. These are reported through the catch block like
            // any other error.
            Preconditions.checkState(resolvedQuery != null);
            Preconditions.checkState(reportTranslations.translateResolved(resolvedQuery, reportDefinition));
            qry.getBasicInfo().setRowLevelSecurityApplied(resolvedQuery.isRowLevelSecurityApplied());
            // Runs only after resolution succeeded; it swallows its own exceptions, so a failure
            // here still returns the resolved query.
            legacyReportResolve(parameters, thread, reportDefinition);
            return resolvedQuery;
        } catch (Exception e) {
            if (oLog.isWarnEnabled()) {
                oLog.warn("Elasticsearch report resolving failed.", e);
            }
            // Prefers alerts already gathered on res. If there are none, for example because
            // translateBase returned null and res is still null, one
            // ESUnexpectedResolutionFailureAlert wrapping the exception is used.
            final Iterable<QueryExecutionAlert> alerts = Iterables.isEmpty(getAlerts(res)) ? ImmutableList.of(
                    new ESUnexpectedResolutionFailureAlert("Elasticsearch report resolving failed", reportDefinition, res, e)) : getAlerts(res);
            // May throw, in which case no FailedResolvedQuery is returned.
            skipFallbackIfRequired(parameters, e, alerts);
            // FailedResolvedQuery requires a non-blank class name and a non-null definition,
            // otherwise its constructor throws from inside this catch.
            return new FailedResolvedQuery(reportDefinition.getClassName(), reportDefinition, alerts);
        }
    }

    /**
     * Exceptions from the required content resolve are only logged at warn level and never
     * propagate.
     */
    private void legacyReportResolve(ParameterPage parameters, PRThread thread,
            ReportQueryDefinition reportDefinition) {
        try {
            reportTranslations
                .requiredReportContentResolve(reportDefinition.getLegacyStructure(ReportContent.class), parameters, thread);
        }catch (Exception e){
            if (oLog.isWarnEnabled()) {
                oLog.warn(e);
            }
        }
    }

    /**
     * A non-blank pyCustomIndexName parameter turns the failure into an
     * ESCustomIndexExecutionException holding the cause and alerts, so the caller gets an
     * exception instead of a failed result.
     */
    private void skipFallbackIfRequired(ParameterPage parameters, Exception cause, Iterable<QueryExecutionAlert> alerts) {
        if (StringUtils.isNotBlank(parameters.getString("pyCustomIndexName"))) {
            throw new ESCustomIndexExecutionException(cause, alerts);
        }
    }

    /**
     * Null-safe: no resolved query yet means no alerts.
     */
    private Iterable<QueryExecutionAlert> getAlerts(ESResolvedQueryImpl res) {
        return res == null ? ImmutableList.of() : res.getAlerts();
    }

    /**
     * Clears messages only when the thread has a page under the content's results page name; a
     * missing page is ignored.
     */
    private void clearMessages(PRThread thread, ReportContent qry) {
        ClipboardPage resultsPage = thread.getPublicAPI().findPage(qry.getBasicInfo().getResultsPageName());
        if (resultsPage != null) {
            resultsPage.clearMessages();
        }
    }

    public PhysicalQueryExecutor.DataStoreID getDataStoreID() {
        return PhysicalQueryExecutor.DataStoreID.ES;
    }

    /**
     * Both an exception and an alert source, so whoever catches it can read the alerts that
     * accompanied the failure.
     */
    private static class ESCustomIndexExecutionException extends ContentExecutionException
            implements QueryAlertSource {
        private static final long serialVersionUID = 1L;
        /**
         * Transient, so the alerts are not serialized; on a deserialized instance this field is
         * null.
         */
        private final transient Iterable<QueryExecutionAlert> alerts;

        private ESCustomIndexExecutionException(Throwable rootCause, Iterable<QueryExecutionAlert> alerts) {
            super(rootCause);
            // Copied into an ImmutableList, so later changes to the passed iterable are not seen;
            // null elements are rejected by the copy.
            this.alerts = ImmutableList.copyOf(alerts);
        }

        @Override
        public Iterable<QueryExecutionAlert> getAlerts() {
            return alerts;
        }
    }
}
