/*
 * Runs a query by trying datastore executors one after another in ascending priority order,
 * falling back to the next one when an attempt throws. Which executors count as available is
 * worked out again on each call from a service info built from the context's parameter page.
 * Execution returns the first successful result, or throws a QueryExecutionException once all
 * available executors have failed. Validation instead asks every available executor and merges
 * their issues into one result. The priority order is fixed once, at construction.
 */
package com.lanritec.platform.logicalqueryservice.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.QueryExecutor;
import com.lanritec.platform.logicalqueryservice.QueryExecutorStatus;
import com.lanritec.platform.logicalqueryservice.QueryIssue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryServiceInfo;
import com.lanritec.platform.logicalqueryservice.QueryValidationResults;
import com.lanritec.platform.logicalqueryservice.exception.QueryExecutionException;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LogicalQueryExecutor implements QueryExecutor {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper logger = new LogHelper(LogicalQueryExecutor.class);

    /**
     * Sorted by ascending getPriority, so a lower number runs first: with priorities 10 and 5, the
     * executor with priority 5 is tried first and the other is tried only if it fails.
     */
    private final List<DatastoreQueryExecutor> executors;

    LogicalQueryExecutor(Set<DatastoreQueryExecutor> executors) {
        this.executors = executors.stream()
                .sorted(Comparator.comparingInt(DatastoreQueryExecutor::getPriority))
                .collect(Collectors.toList());
    }

    @Override
    public ClipboardPage execute(QueryDefinition query, QueryRuntimeContext context) {
        // based on the serviceInfo status (taken from context) find the available executors
        Iterator<DatastoreQueryExecutor> executorIter = getAvailableExecutors(context).iterator();

        // Throws IllegalStateException before any attempt when no executor reports AVAILABLE; the
        // matching warning was already logged by getAvailableExecutors.
        Preconditions.checkState(executorIter.hasNext(), "Lack of available executors.");

        // Holds only the issues of the most recent QueryExecutionException. If executor A fails
        // with issue X and B fails with issue Y, the final exception carries only Y. If B had
        // thrown a plain exception instead, X would remain.
        Set<QueryIssue> issues = Sets.newHashSet();
        while (executorIter.hasNext()) {
            QueryExecutor executor = executorIter.next();
            try {
                // The stopwatch starts just before the call, so the logged time covers only this
                // executor's run.
                Stopwatch profiler = Stopwatch.createStarted();
                ClipboardPage results = executor.execute(query, context);

                logExecutionSuccess(executor, query, profiler);

                return results;
            } catch (QueryExecutionException ex) {
                issues.clear();
                issues.addAll(ex.getIssues());

                logExecutionFailure(executorIter, executor, query, ex);

            } catch (Exception ex) {
                // Any other exception leaves the collected issues untouched, and the loop moves on
                // to the next executor.
                logExecutionFailure(executorIter, executor, query, ex);
            }
        }
        // Reached only after every available executor has thrown. The message embeds the query's
        // string form.
        throw new QueryExecutionException(MessageFormat.format("Query execution failed {0}.", query), issues);
    }

    @Override
    public QueryValidationResults validate(QueryDefinition query, QueryRuntimeContext context) {
        // Every available executor is asked, even after one reports issues. Collecting into a set
        // drops duplicate issues.
        Set<QueryIssue> issues = getAvailableExecutors(context).stream()
                .map(executor -> executor.validate(query, context))
                .flatMap(result -> result.getIssues().stream())
                .collect(Collectors.toSet());

        return issues.isEmpty() ? QueryValidationResults.success() : QueryValidationResults.ofIssues(issues);
    }

    private List<DatastoreQueryExecutor> getAvailableExecutors(QueryRuntimeContext context) {
        // Availability is decided from the current context's parameter page, so the same executor
        // can be used on one call and skipped on the next.
        QueryServiceInfo serviceInfo = new QueryServiceInfo(context.getParameterPage());
        List<DatastoreQueryExecutor> availableExecutors = executors.stream()
                .filter(e -> e.getStatus(serviceInfo) == QueryExecutorStatus.AVAILABLE)
                .collect(Collectors.toList());

        if (availableExecutors.isEmpty() && logger.isWarnEnabled()) {
            logger.warn("No QueryExecutor is available for the actual execution");
        }

        return availableExecutors;
    }

    private void logExecutionSuccess(QueryExecutor executor, QueryDefinition query, Stopwatch profiler) {
        if (logger.isDebugEnabled()) {
            // Index {2} is the stopwatch's string form, so the elapsed time is printed first, in
            // brackets.
            logger.debug(MessageFormat.format("[{2}] {0} succeeded on {1} execution.",
                    executor.getClass().getSimpleName(), query, profiler));
        }
    }

    private void logExecutionFailure(Iterator<DatastoreQueryExecutor> executorIter, QueryExecutor executor, QueryDefinition query, Exception ex) {
        if (logger.isWarnEnabled()) {
            // This runs after next() has been called, so hasNext() shows whether another executor
            // is left to try: the log says "Fallback" if one is, otherwise "Fail".
            logger.warn(MessageFormat.format("{0} has failed on {1} execution. {2}.",
                    executor.getClass().getSimpleName(), query, executorIter.hasNext() ? "Fallback" : "Fail"), ex);
        }
    }
}
