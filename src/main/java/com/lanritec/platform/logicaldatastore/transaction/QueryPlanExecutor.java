/*
 * Runs a QueryDefinition by asking the Planner for a map from data source name to query, opening
 * one connection per entry through the ConnectionBroker and passing it to the LegacyQueryRunner.
 * Queries flatten every entry's rows into one list, updates add up the affected-row counts, and
 * executes require every entry to succeed. Each connection is closed as soon as its entry's lambda
 * returns. DatabaseExceptions from the runner are turned into data store exceptions by the
 * protected run methods, which tests can override.
 */
package com.lanritec.platform.logicaldatastore.transaction;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.LegacyQueryRunner;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.exception.LogicalDataStoreExceptionWrapper;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.message.MessageKey;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Executes the Plan formulated by the {@link Planner}
 */
public class QueryPlanExecutor {

    /** Constant/utility class version **/
    private static final String VERSION = ModuleVersion.register("$Id: QueryPlanExecutor.java 207390 2016-08-08 18:26:08Z AuthorTwo $");

    private final ConnectionBroker connectionBroker;
    private final Planner planner;
    private final LegacyQueryRunner legacyQueryRunner;

    /**
     * Package-private, so instances come from injection or from code in this package.
     */
    @Inject
    QueryPlanExecutor(final ConnectionBroker connectionBroker, final Planner planner, final LegacyQueryRunner legacyQueryRunner) {
        this.connectionBroker = connectionBroker;
        this.planner = planner;
        this.legacyQueryRunner = legacyQueryRunner;
    }

    /**
     * Execute the given {@link QueryDefinition} to retrieve a list of "Things"!
     *
     * @param query          The query
     * @param bindVariables  Arguments to bind to the query
     * @param <T>            Query results element type
     * @return A list with zero or more elements
     */
    public <T> List<T> doQuery(QueryDefinition query, Class<T> clazz, Object... bindVariables) {
        // The map keys are data source names; with the Planner shown it holds exactly one entry
        // keyed by the query's own data source name.
        Map<String, QueryDefinition> queries = planner.formulatePlan(query);
        return queries.entrySet().stream()
                .flatMap(entry -> {
                    // Uses MAINTENANCE and STANDARD purposes. flatMap consumes the returned stream
                    // only after this try block has closed the connection, so the runner's results
                    // must already be held in the collection it returns.
                    try (Connection connection = connectionBroker.getConnection(entry.getKey(), DataSourcePurpose.MAINTENANCE, DataSourcePurpose.STANDARD)) {
                        return runQueryWithResults(connection, entry.getValue(), entry.getKey(), clazz, bindVariables);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Execute the given {@link QueryDefinition}, to update or delete rows, and return the number of affected rows.
     */
    public int doUpdate(QueryDefinition query, Object... bindVariables) {
        Map<String, QueryDefinition> queries = planner.formulatePlan(query);
        // Affected-row counts from all entries are summed; for example entries reporting 3 and 2
        // rows give 5, and an empty plan gives 0.
        return queries.entrySet().stream()
                .mapToInt(entry -> {
                    try (Connection connection = connectionBroker.getConnection(entry.getKey(), DataSourcePurpose.MAINTENANCE, DataSourcePurpose.STANDARD)) {
                        return runUpdateQuery(connection, entry.getValue(), entry.getKey(), bindVariables);
                    }
                })
                .sum();
    }

    public boolean doExecute(final QueryDefinition query, final Object... bindVariables) {
        Map<String, QueryDefinition> queries = planner.formulatePlan(query);
        // allMatch stops at the first entry that returns false, so later entries never get a
        // connection; an empty plan returns true.
        return queries.entrySet().stream()
                .allMatch(entry -> {
                    try (Connection connection = connectionBroker.getConnection(entry.getKey(), DataSourcePurpose.MAINTENANCE, DataSourcePurpose.STANDARD)) {
                        return runExecute(connection, entry.getValue(), entry.getKey(), bindVariables);
                    }
                });
    }

    @VisibleForTesting
    protected boolean runExecute(Connection c, QueryDefinition query, String dbName, Object... bindVariables) {
        try {
            return legacyQueryRunner.runExecute(c, query, dbName, bindVariables);
        } catch (DatabaseException e) {
            // Translating here keeps the checked DatabaseException out of the stream lambdas in
            // the public methods, which cannot throw it.
            throw getDataStoreException(e);
        }
    }

    @VisibleForTesting
    protected <T> Stream<T> runQueryWithResults(Connection c, QueryDefinition query, String dbName, Class<T> clazz, Object... bindVariables) {
        try {
            return legacyQueryRunner.runQueryWithResults(c, query, dbName, clazz, bindVariables).stream();
        } catch (DatabaseException e) {
            throw getDataStoreException(e);
        }
    }

    /**
     * Unlike the metadata service, this wraps with an empty message-parameter array while keeping
     * the DatabaseException as the cause.
     */
    private DataStoreException getDataStoreException(DatabaseException e) {
        return new LogicalDataStoreExceptionWrapper.Builder(
                LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Transaction-QueryFailure")),
                new Serializable[0]
        ).databaseException(e).build().wrapLegacyToDataStoreException();
    }

    /**
     * Same translation as the other run methods; the returned count feeds the sum in doUpdate.
     */
    @VisibleForTesting
    protected int runUpdateQuery(Connection c, QueryDefinition query, String dbName, Object... bindVariables) {
        try {
            return legacyQueryRunner.runUpdateQuery(c, query, dbName, bindVariables);
        } catch (DatabaseException e) {
            throw getDataStoreException(e);
        }
    }


}
