/*
 * Runs the rules, expressions and change-record queries against the current thread's database. It
 * then wraps the three result iterators in a DeclarativeRulesProviderImpl. For each query a
 * temporary list page is created on the thread's clipboard, turned into a list specification and
 * executed, and the page is removed once the results are packaged. A single eagerly created
 * instance is shared, and it has no instance fields.
 */
package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.SQLListSpecCreator;
import com.lanritec.belvarex.priv.database.SQLListSpecification;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Service to fetch declarative data and construct declarative rule provider.
 */
public class DeclarativeQueryExecutor {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

    /**
     * The private constructor and this field make getInstance the only way to obtain the executor.
     */
    private static final DeclarativeQueryExecutor gInstance = new DeclarativeQueryExecutor();
    public static final String DECLARATIVES_QUERY_LIST_PAGE = "DeclarativesQueryResultsInternalEngine";

    private DeclarativeQueryExecutor() {

    }

    public static DeclarativeQueryExecutor getInstance() {
        return gInstance;
    }

    public DeclarativeRulesProvider execute(IPRThread aThread, SQLListSpecCreator sqlListSpecCreator, ISQLSelectQueryCreator rulesDataQuery, ISQLSelectQueryCreator expressionsDataQuery, ISQLSelectQueryCreator declareChangesDataQuery) {
        ResultSetIterator rulesDataIterator = null;
        ResultSetIterator expressionsDataIterator = null;
        ResultSetIterator declareChangesDataIterator = null;
        // The queries run one after another. If a later fetch throws, the iterators already opened
        // are still closed by the finally block.
        try {
            rulesDataIterator = fetchFromDatabase(aThread, sqlListSpecCreator, rulesDataQuery);
            expressionsDataIterator = fetchFromDatabase(aThread, sqlListSpecCreator, expressionsDataQuery);
            declareChangesDataIterator = fetchFromDatabase(aThread, sqlListSpecCreator, declareChangesDataQuery);
            // The finally block closes all three iterators as soon as this constructor returns.
            // DeclarativeRulesProviderImpl must therefore read what it needs from them during
            // construction.
            return new DeclarativeRulesProviderImpl(rulesDataIterator, expressionsDataIterator, declareChangesDataIterator);
        } finally {
            closeIterator(rulesDataIterator);
            closeIterator(expressionsDataIterator);
            closeIterator(declareChangesDataIterator);
        }
    }

    ResultSetIterator fetchFromDatabase(IPRThread thread, SQLListSpecCreator sqlListSpecCreator, ISQLSelectQueryCreator sql) {
        // The page is removed in finally even when building or running the query throws. Because
        // of this, the next fetch in execute can create the page under the same name.
        ClipboardPage listPage = prepareListPage(thread);
        try {
            SQLListSpecification listSpec = getSqlListSpecification(thread, sqlListSpecCreator, sql, listPage);
            return getResultSet(thread, listSpec);
        } finally {
            listPage.removeFromClipboard();
        }
    }

    private ResultSetIterator getResultSet(IPRThread thread, SQLListSpecification listSpec) {
        // The packager comes from the list specification, is filled by the list call, and then
        // returns the iterator. A DatabaseException is rethrown as the unchecked PRRuntimeError.
        final ResultSetPackager packager = listSpec.getResultSetPackager();
        try {
            ((PegaDatabase) thread.getDatabase()).list(listSpec, packager);
            return packager.getResults();
        } catch (DatabaseException e) {
            throw new PRRuntimeError("Failed to list declarative rules", e);
        }
    }

    private SQLListSpecification getSqlListSpecification(IPRThread thread, SQLListSpecCreator sqlListSpecCreator, ISQLSelectQueryCreator sql, ClipboardPage listPage) {
        try {
            // The page built by prepareListPage and the query are combined here with the thread's
            // database. Failure is rethrown unchecked, like the list failure.
            final SQLListSpecification listSpec = sqlListSpecCreator.createSQLListSpec(listPage, thread.getDatabase(), sql);
            return listSpec;
        } catch (DatabaseException Ex) {
            throw new PRRuntimeError("Failed to create list specification for reading declarative rules", Ex);
        }
    }

    private ClipboardPage prepareListPage(IPRThread thread) {
        // Every fetch uses the same page name. Each page is removed before the next fetch begins,
        // so only one exists at a time.
        final ClipboardPage listPage = thread.createPage("Code-Pega-List", DECLARATIVES_QUERY_LIST_PAGE, true);
        listPage.putString("pyMaxRecords", "0");
        listPage.putString("pyObjClass", "Rule-Declare-Expressions");
        return listPage;
    }

    private void closeIterator(ResultSetIterator iterator) {
        if (iterator != null) {
            iterator.close();
        }
    }

}
