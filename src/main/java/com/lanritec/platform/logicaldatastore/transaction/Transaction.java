package com.lanritec.platform.logicaldatastore.transaction;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.List;

import javax.inject.Inject;

/**
 * Gateway for running queries inside Transactions
 */
public class Transaction {

    /** Constant/utility class version **/
    private static final String VERSION = ModuleVersion.register("$Id: Transaction.java 207390 2016-08-08 18:26:08Z AuthorOne $");

    private final QueryPlanExecutor queryPlanExecutor;

    @Inject
    Transaction(final QueryPlanExecutor queryPlanExecutor) {
        this.queryPlanExecutor = queryPlanExecutor;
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
        // Every Transaction shares the same QueryPlanExecutor, so each query gets its own
        // connection. Nothing here groups several queries on one connection.
        return queryPlanExecutor.doQuery(query, clazz, bindVariables);
    }

    /**
     * Execute the given {@link QueryDefinition} to retrieve a {@link DataProvider} of "Things"!
     *
     * @param query          The query
     * @param bindVariables  Arguments to bind to the query
     * @return A DataProvider with zero or more rows
     */
    public DataProvider doQuery(QueryDefinition query, Object... bindVariables) {
        // Always throws, so callers must use the typed doQuery overload.
        throw new UnsupportedOperationException("Need to implement!");
    }

    /**
     * Execute the given {@link QueryDefinition}, to update or delete rows
     */
    public int doUpdate(QueryDefinition query, Object... bindVariables) {
        return queryPlanExecutor.doUpdate(query, bindVariables);
    }

    public boolean doExecute(QueryDefinition query, Object... bindVariables) {
        return queryPlanExecutor.doExecute(query, bindVariables);
    }

}
