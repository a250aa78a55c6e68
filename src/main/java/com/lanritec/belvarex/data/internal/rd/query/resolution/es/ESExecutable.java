/*
 * Runs a resolved search request and returns the results page. It finds or creates the results
 * page, writes mappings and clears old result properties, then runs the request through the module
 * bridge's search executor with a tracer observer. Paging and prepared values are then written
 * onto the page the executor returns. The observer times the search and records it through the
 * database reporter when the thread's database is an EngineDatabase.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.ReporterOperation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

class ESExecutable implements Callable<ClipboardPage> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Describes the search to the reporter: event type, label and a string form matching the names
     * used for SQL statement timing.
     */
    private static final ReporterOperation DSL_OPERATION = new ReporterOperation() {
        @Override
        public String getTracerEventType() {
            return "DB Query";
        }

        @Override
        public String getLabel() {
            return "SQL Queries";
        }

        @Override
        public String toString() {
            return "preparedStatementQuery";
        }
    };

    private final ESExecutionServices services;
    private final ReportContent content;
    private final ParameterPage parameters;
    private final PRThread thread;
    private final PegaSearcherRequest resolved ;
    private final ESLegacyResolvedQuery resolvedQuery;

    /**
     * Builds the execution services from the thread and module bridge supplier.
     */
    ESExecutable(ResolutionServices services, Supplier<ModulesBridge> moduleBridgeSupplier, ESLegacyResolvedQuery resolvedQuery,
                 ReportContent content, ParameterPage parameters, PRThread thread, PegaSearcherRequest resolved) {
        this(new ESExecutionServices(thread, moduleBridgeSupplier), resolvedQuery, content, parameters, thread, resolved);
    }

    ESExecutable(ESExecutionServices services, ESLegacyResolvedQuery resolvedQuery,
                 ReportContent content, ParameterPage parameters, PRThread thread, PegaSearcherRequest resolved) {
        this.services = services;
        this.resolvedQuery = resolvedQuery;
        this.content = content;
        this.parameters = parameters;
        this.thread = thread;
        this.resolved = resolved;
    }

    @Override
    public ClipboardPage call() {
        // The page resolver may return null, which is handled below.
        ClipboardPage resultsPage = services.getPageResolver().apply(content);

        if (resultsPage == null) {
            // New list page named after the results page name in the report content.
            resultsPage = thread.createPage("Code-Pega-List", content.getBasicInfo().getResultsPageName());
        }
        services.getMappingsUpdater().setMappingInResultsPage(resultsPage, resolvedQuery);
        // Drops results, lightweight results and count left from an earlier run before the new
        // search runs.
        resultsPage.remove("pxResults");
        resultsPage.remove("pxLightweightResults");
        resultsPage.remove("pxResultCount");

        // From here the page returned by the executor is used, which need not be the one prepared
        // above.
        resultsPage = services.getModuleBridgeSupplier().get()
                .getPegaSearch().getPegaSearchExecutor()
                .executeResolved(resolved, createExecutionObserver(), parameters, thread);

        services.getPagingUpdater().updatePaging(content, resolved, resultsPage);
        services.getPreparedValuesUpdater().setPreparedValuesInResultsPage(resolvedQuery, resultsPage);
        return resultsPage;
    }

    /**
     * A new observer per call, so timing state is not shared between executions.
     */
    private Searcher.QueryExecutionObserver createExecutionObserver() {
        return new TracerCallback(thread, resolvedQuery.getClassName(), resolvedQuery.getIndicesNames());
    }

    /**
     * beforeExecution creates and starts an action and afterExecution stops and records it; if
     * afterExecution comes without beforeExecution nothing happens, and a second beforeExecution
     * replaces the first action without recording it.
     */
    private static class TracerCallback implements Searcher.QueryExecutionObserver {
        private final PRThread thread;
        private final Set<String> indicesNames;
        private final String className;
        private Optional<IAction> action;

        TracerCallback(PRThread thread, String className, Set<String> indicesNames) {
            this.thread = Objects.requireNonNull(thread);
            this.className = Objects.requireNonNull(className);
            // Copied into an immutable set; a null set or null name throws here.
            this.indicesNames = ImmutableSet.copyOf(indicesNames);
            action = Optional.empty();
        }

        @Override
        public void beforeExecution(String generatedQuery, String note) {
            action = createAction(generatedQuery, note);
            action.ifPresent(IAction::startTiming);
        }

        @Override
        public void afterExecution() {
            action.ifPresent(instance -> {
                instance.stopTiming();
                instance.record();
            });
        }

        private Optional<IAction> createAction(String query, String note) {
            // Any other database type gives no action, so the search runs untimed.
            if (thread.getDatabase() instanceof EngineDatabase) {
                EngineDatabase db = (EngineDatabase) thread.getDatabase();
                // Index names are joined with semicolons, e.g. a set of "a" and "b" gives "a;b" in
                // the set's iteration order.
                return Optional.of(db.getReporter().createAction(0L, db.getThread(),
                        DSL_OPERATION, -1, query, "select",
                        "ElasticSearch", StringUtils.join(indicesNames, ";"),
                        ImmutableList.of(), className, note));
            }
            return Optional.empty();
        }
    }
}
