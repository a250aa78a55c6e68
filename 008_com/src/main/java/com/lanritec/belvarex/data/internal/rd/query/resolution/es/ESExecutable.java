/*
 * Runs one resolved search request as a Callable and returns the clipboard page that holds its
 * results. call() first gets a results page from the page resolver, or creates one, and writes the
 * alias mappings onto it. It then clears earlier result properties and hands the request to the
 * search executor, passing a TracerCallback that times the query. Paging and prepared values are
 * then applied to the page the executor returns. The callback creates a timing action only when
 * the thread's database is an EngineDatabase.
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
     * Operation descriptor passed to the reporter's createAction, so each search is traced under
     * the "DB Query" event type and the "SQL Queries" label.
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

    private final PegaSearcherRequest resolved;
    private final ESLegacyResolvedQuery resolvedQuery;

    ESExecutable(
            ResolutionServices services,
            Supplier<ModulesBridge> moduleBridgeSupplier,
            ESLegacyResolvedQuery resolvedQuery,
            ReportContent content,
            ParameterPage parameters,
            PRThread thread,
            PegaSearcherRequest resolved) {
        // Builds the collaborator bundle from the thread and the bridge supplier, then hands off
        // to the full constructor.
        this(new ESExecutionServices(thread, moduleBridgeSupplier), resolvedQuery, content, parameters, thread, resolved);
    }

    ESExecutable(
            ESExecutionServices services,
            ESLegacyResolvedQuery resolvedQuery,
            ReportContent content,
            ParameterPage parameters,
            PRThread thread,
            PegaSearcherRequest resolved) {
        this.services = services;
        this.resolvedQuery = resolvedQuery;
        this.content = content;
        this.parameters = parameters;
        this.thread = thread;
        this.resolved = resolved;
    }

    @Override
    public ClipboardPage call() {
        // Create page
        ClipboardPage resultsPage = services.getPageResolver().apply(content);
        // The resolver can return null; in that case a new Code-Pega-List page is created, named
        // after the report's results page name.
        if (resultsPage == null) {
            resultsPage = thread.createPage("Code-Pega-List", content.getBasicInfo().getResultsPageName());
        }

        // Create mappings with aliases
        services.getMappingsUpdater().setMappingInResultsPage(resultsPage, resolvedQuery);

        // Execute query
        resultsPage.remove("pxResults");
        // Drops earlier results, lightweight results and count so that values from a previous run
        // cannot remain next to the new ones.
        resultsPage.remove("pxLightweightResults");
        resultsPage.remove("pxResultCount");
        // The executor's return value replaces the local reference, so paging and prepared values
        // go onto that page; the mappings were written to the page obtained above.
        resultsPage = services.getModuleBridgeSupplier().get().getPegaSearch().getPegaSearchExecutor().executeResolved(resolved, createExecutionObserver(), parameters, thread);

        // Set paging
        services.getPagingUpdater().updatePaging(content, resolved, resultsPage);

        // Set properties and values
        services.getPreparedValuesUpdater().setPreparedValuesInResultsPage(resolvedQuery, resultsPage);

        return resultsPage;
    }

    private Searcher.QueryExecutionObserver createExecutionObserver() {
        return new TracerCallback(
                thread,
                resolvedQuery.getClassName(),
                resolvedQuery.getIndicesNames());
    }

    private static class TracerCallback implements Searcher.QueryExecutionObserver {

        private final PRThread thread;
        private final Set<String> indicesNames;
        private final String className;
        /**
         * Stays empty until beforeExecution runs; afterExecution does nothing while it is empty.
         */
        private Optional<IAction> action;

        TracerCallback(PRThread thread, String className, Set<String> indicesNames) {
            // Null arguments fail here rather than later in the tracer; the index names are copied
            // into an immutable set.
            this.thread = Objects.requireNonNull(thread);
            this.className = Objects.requireNonNull(className);
            this.indicesNames = ImmutableSet.copyOf(indicesNames);
            action = Optional.empty();
        }

        @Override
        public void beforeExecution(String generatedQuery, String note) {
            // Each call replaces the stored action, so two calls to beforeExecution without an
            // afterExecution between them lose the first timing.
            action = createAction(generatedQuery, note);
            action.ifPresent(IAction::startTiming);
        }

        @Override
        public void afterExecution() {
            action.ifPresent(
                    instance -> {
                        instance.stopTiming();
                        instance.record();
                    });
        }

        private Optional<IAction> createAction(String query, String note) {
            // Only an EngineDatabase supplies a reporter; for any other database no action is made
            // and the query goes untraced.
            if (thread.getDatabase() instanceof EngineDatabase) {
                EngineDatabase db = (EngineDatabase)thread.getDatabase();
                // The index names are joined with semicolons, so the names a and b become "a;b",
                // in the set's iteration order.
                return Optional.of(db.getReporter()
                        .createAction(
                                0,
                                db.getThread(),
                                DSL_OPERATION,
                                -1,
                                query,
                                "select",
                                "ElasticSearch",
                                StringUtils.join(indicesNames, ";"),
                                ImmutableList.of(),
                                className,
                                note));
            }
            return Optional.empty();
        }
    }
}
