/*
 * Converts a query definition into report content, wraps it in a report query definition and runs
 * a caller-supplied validation or execution action in a context produced by an issue tracker. The
 * report writes its results to a temporary clipboard page with a generated name, and that page is
 * removed afterwards whether the action succeeds or throws. For an already-resolved query, the
 * first slice found in the segment's source chain is applied before the query's executable is
 * called. Validation returns the tracked issues; execution throws if any were tracked.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinitionFactory;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.datastore.query.model.SliceElement;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextTransformer;
import com.lanritec.platform.logicalqueryservice.datastores.QueryPipeline;
import com.lanritec.platform.logicalqueryservice.exception.QueryExecutionException;
import com.lanritec.platform.logicalqueryservice.internal.datastores.issues.QueryIssueTracker;
import com.lanritec.platform.logicalqueryservice.internal.datastores.utils.QueryDefinitionConverter;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;

/**
 * Pipeline for common {@link QueryDefinition} handling paths:
 * <ul>
 * <li>convert the {@link QueryDefinition} into {@link ReportContent} with the {@link QueryDefinitionConverter}</li>
 * <li>run the given action on a query definition created by the {@link ReportQueryDefinitionFactory}
 * from the converted {@link ReportContent}, removing its results page afterwards</li>
 * <li>apply slicing based on the {@link QueryDefinition} specifics</li>
 * <li>call the executable of the resolved query</li>
 * </ul>
 */
public class CommonQueryPipeline implements QueryPipeline {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String PAGE_PREFIX = "a";

    private final QueryDefinitionConverter converter;
    private final ReportQueryDefinitionFactory reportQueryDefinitionFactory;
    private final QueryExceptionHandler exceptionHandler;

    /**
     * Called once per validation or execution to name that call's results page; the test
     * constructor can supply predictable names.
     */
    private final Supplier<String> inputPageNameGenerator;

    @Inject
    public CommonQueryPipeline(QueryDefinitionConverter converter,
                               ReportQueryDefinitionFactory reportQueryDefinitionFactory,
                               QueryExceptionHandler exceptionHandler) {
        this(converter, reportQueryDefinitionFactory, exceptionHandler, CommonQueryPipeline::getInputPageName);
    }

    @VisibleForTesting
    CommonQueryPipeline(QueryDefinitionConverter converter,
                        ReportQueryDefinitionFactory reportQueryDefinitionFactory,
                        QueryExceptionHandler exceptionHandler,
                        Supplier<String> inputPageNameGenerator) {
        this.converter = Objects.requireNonNull(converter);
        this.reportQueryDefinitionFactory = Objects.requireNonNull(reportQueryDefinitionFactory);
        this.exceptionHandler = Objects.requireNonNull(exceptionHandler);
        this.inputPageNameGenerator = Objects.requireNonNull(inputPageNameGenerator);
    }

    @Override
    public ClipboardPage processQuery(Optional<ResolvedQuery> resolvedQuery,
                                      SegmentedQueryDefinition compositeDefinition,
                                      QueryRuntimeContext context) {
        // Slicing is applied before the executable is taken, so the executable runs over the
        // sliced range. An absent resolved query or a missing executable produces a message page
        // instead of an exception.
        return resolvedQuery.map(resolved -> applySlicing(resolved, compositeDefinition))
                .flatMap(ResolvedQuery::executable)
                .map(this::doCall)
                .orElseGet(() -> {
                    // The fallback page is created on the context's PRThread; if the context has
                    // no such service, this throws IllegalStateException.
                    ClipboardPage result = context.getService(PRThread.class)
                            .orElseThrow(IllegalStateException::new)
                            .createPage("Code-Pega-List", null);

                    result.addMessage("Missing query executable.");

                    return result;
                });
    }

    @Override
    public <C extends QueryRuntimeContext,
            B extends QueryRuntimeContextBuilder<B>,
            T extends QueryRuntimeContextTransformer<C, B>
            > Set<QueryIssue> validateInContext(ValidationSettings settings,
                                                QueryDefinition sourceDef,
                                                QueryRuntimeContext sourceCtx,
                                                T transformer,
                                                ContextualizedAction<ClipboardPage, C> validationAction) {
        // The name is fixed before the action runs, so the same name is set on the report content
        // and later passed to removeResultPage.
        String inputPageName = inputPageNameGenerator.get();

        QueryIssueTracker<C> issueTracker = exceptionHandler.createValidationTracker(sourceCtx, transformer);
        // Any throwable from conversion or from the action reaches the tracker unchanged, checked
        // ones included, because sneakyThrow rethrows it without wrapping.
        issueTracker.handleExceptions(transformedContext -> {
            try {
                ReportContent rc = converter.apply(sourceDef, transformedContext);
                rc.getBasicInfo().setResultsPageName(inputPageName);

                // Only the legacy setting switches the report content into validation mode; any
                // other setting leaves it as converted.
                if (settings.equals(ValidationSettings.LEGACY_VALIDATION_MODE)) {
                    rc.setValidationMode(true);
                }

                try {
                    return validationAction.performInContext(
                            reportQueryDefinitionFactory.create((page, thread) -> rc, null, null), transformedContext);
                } finally {
                    // Runs even when the action throws, so the temporary page never outlives the
                    // call; if the context has no PRThread, nothing is removed.
                    removeResultPage(transformedContext, inputPageName);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        });

        // Validation never throws on issues; any issues are returned to the caller.
        return issueTracker.getQueryIssues();
    }

    @Override
    public <C extends QueryRuntimeContext,
            B extends QueryRuntimeContextBuilder<B>,
            T extends QueryRuntimeContextTransformer<C, B>
            > ClipboardPage execInContext(QueryDefinition sourceDef,
                                          QueryRuntimeContext sourceCtx,
                                          T transformer,
                                          ContextualizedAction<ClipboardPage, C> execution) {
        QueryIssueTracker<C> issueTracker = exceptionHandler.createExecutionTracker(sourceCtx, transformer);
        String inputPageName = inputPageNameGenerator.get();

        ClipboardPage result = issueTracker.handleExceptions(transformedContext -> {
            try {
                ReportContent rc = converter.apply(sourceDef, transformedContext);
                rc.getBasicInfo().setResultsPageName(inputPageName);

                try {
                    return execution.performInContext(
                            reportQueryDefinitionFactory.create((page, thread) -> rc, null, null), transformedContext);
                } finally {
                    removeResultPage(transformedContext, inputPageName);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        });

        // A tracked issue makes execution fail even if a result was produced; the issues travel in
        // the exception, which is what LogicalQueryExecutor keeps when it falls back.
        if (!issueTracker.getQueryIssues().isEmpty()) {
            throw new QueryExecutionException("Error during query execution.", issueTracker.getQueryIssues());
        }

        return result;
    }

    /**
     * Builds a new generator on each call, drawing only from the letters A-Z and a-z.
     */
    private static String getInputPageName() {
        RandomStringGenerator generator = new RandomStringGenerator.Builder()
                .filteredBy(CharacterPredicates.ASCII_LETTERS)
                .build();

        return PAGE_PREFIX + generator.generate(32);
    }


    /**
     * Changes the resolved query in place and returns the same instance, so the map step in
     * processQuery passes it on unchanged.
     */
    private ResolvedQuery applySlicing(ResolvedQuery resolved, SegmentedQueryDefinition definition) {
        extractSlice(definition.getSegment()).ifPresent(slice -> resolved.slice(slice.getFrom(), slice.getCount()));

        return resolved;
    }

    private ClipboardPage doCall(Callable<ClipboardPage> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            // Guava's propagate rethrows runtime exceptions and errors as they are and wraps
            // checked exceptions in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Walks from the segment through getSourceElement until it finds a SliceElement or the chain
     * ends. For a chain segment → filter → slice, it returns the slice, so only the first slice
     * found is ever applied.
     */
    private Optional<SliceElement> extractSlice(QueryElement element) {
        if (element == null) {
            return Optional.empty();
        }

        if (element instanceof SliceElement) {
            return Optional.of(element).map(SliceElement.class::cast);
        }

        return extractSlice(element.getSourceElement().orElse(null));
    }


    private void removeResultPage(QueryRuntimeContext transformedContext, String inputPageName) {
        transformedContext.getService(PRThread.class)
                .ifPresent(thread -> thread.removePage(inputPageName));
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // At the call sites E is inferred as RuntimeException, so checked throwables pass without
        // a throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (E) thrown;
    }
}
