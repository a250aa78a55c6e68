/*
 * Runs report SQL against the thread's database and turns database failures into readable
 * messages. executeQuery preprocesses the main query, and an optional count query taken from the
 * results page, against the content's prepared values. It then builds a list spec through the
 * factory and hands it to a Lister. On failure it logs the error, then reads error fields from the
 * results page and dispatches by database product name to a per-vendor mapper that picks a
 * localized message key. Whatever the outcome, a data-access security event records the query, the
 * class name and the results page name.
 */
package com.lanritec.belvarex.data.internal.rd.queryexec;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.Lister;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.access.SQLListSpecImpl;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.PerformanceSettings;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The executor class for executing SQL query.
 * 
 * @param <T> the report content type
 */
public class SqlQueryExecutor<T extends ReportContent> implements QueryExecutor<T, String, ClipboardPage> {

    private static final String VERSION = ModuleVersion.register("$Id: SqlQueryExecutor.java 161332 2015-11-03 10:24:33Z DevUserB $");

    static final LogHelper oLog = new LogHelper(SqlQueryExecutor.class);
    /**
     * Injectable so tests can supply their own factory; the no-argument constructor uses a plain
     * SQLListSpecImplFactory.
     */
    private final SQLListSpecImplFactory sqlListSpecImplFactory;

    public SqlQueryExecutor() {
        this(new SQLListSpecImplFactory());
    }

    @VisibleForTesting
    public SqlQueryExecutor(SQLListSpecImplFactory aSQLListSpecImplFactory) {
        this.sqlListSpecImplFactory = aSQLListSpecImplFactory;
    }

    /**
     * The results page is both input and output: it supplies pxCountSQL and, after a failure, the
     * error fields read by the mappers, and it is handed to the list spec that the Lister runs.
     * Every failure, checked or not, leaves as ExecuteQueryException with the original exception
     * as its cause.
     */
    @Override
    public void executeQuery(String aQuery, T content, ClipboardPage resultsPage, PRThread thread) {
        // Kept in its own variable so the catch and finally blocks log the preprocessed text once
        // preprocessing has succeeded, and the raw text if preprocessing itself failed.
        String query = aQuery;
        // Starts as Failure and becomes Success only after listing returns, so the security event
        // in finally reports Failure for any exception along the way.
        String outcome = "Failure" ;
        try {
            List<PreparedStatementInsert> prepStmtInserts = new ArrayList<>();
            // Rewrites the query against the content's prepared values and fills prepStmtInserts,
            // which goes to the factory together with the rewritten text.
            query = DatabaseUtils.preProcessQuery(query,
                    content.getPreparedValues(), prepStmtInserts);

            // When pxCountSQL is missing or empty, preprocessing is skipped and the raw value,
            // possibly null or empty, goes to the Lister as it is.
            String countQuery = resultsPage.getString("pxCountSQL");
            if (countQuery != null && !countQuery.isEmpty()) {
                List<PreparedStatementInsert> countPrepStmtInserts = new ArrayList<>();
                // Uses its own insert list, so count-query inserts stay apart from those of the
                // main query.
                countQuery = DatabaseUtils.preProcessQuery(countQuery,
                        content.getPreparedValues(),
                        countPrepStmtInserts);
            }
            // Rule-resolution filtering uses the optimized RR query setting
            if (content.getBasicInfo().isFilterByRuleResolution()) {
                resultsPage.getProperty("pzPerformanceSettings").add(PerformanceSettings.OPTIMIZE_RR_QUERY.toString());
            }

            SQLListSpecImpl sqlListSpec = sqlListSpecImplFactory.create(resultsPage, thread.getDatabase(), query, prepStmtInserts);
            // Both the spec and the Lister use thread.getDatabase(). The Lister needs the
            // DatabaseImpl type, so a database of another type fails here with ClassCastException,
            // which the catch turns into ExecuteQueryException.
            Lister lister = prepareLister(sqlListSpec, (DatabaseImpl) thread.getDatabase(), countQuery);
            lister.listWithResultPresenter(sqlListSpec);
            outcome = "Success";
        } catch (Exception ex) {
            // This generic message includes the exception's own message and is thrown only when no
            // vendor mapping applies. The stack trace and results page XML are logged only at
            // debug level.
            String errorMessage = "An error occured on executing the query for the report definition - " + ex.getMessage();
            oLog.error(errorMessage, ex);
            oLog.error("Query: " + query);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Error trace: ", ex);
                oLog.debug("Results page: " + resultsPage.getXML());
            }
            // A non-null mapped message replaces the generic one; for example, a DB2 page with
            // vendor error -811 yields the localized pzMoreThanOneRow text.
            String message = mapDatabaseException(resultsPage,thread);
            if (message != null) {
                throw new ExecuteQueryException(message, ex);
            }
            else {
                throw new ExecuteQueryException(errorMessage, ex);
            }
        } finally {
            // Runs on success and failure alike, before the exception leaves, so each call logs
            // exactly one security event; the results page name is logged as the rule name.
            logSecurityEvent(content.getBasicInfo().getClassName(), content.getBasicInfo().getResultsPageName(),
                    query, outcome, thread);
        }

    }

    /**
     * A new Lister is created for every query. The spec is adjusted before the count query is set,
     * and a null or empty count query is passed through unchanged.
     */
    private Lister prepareLister(SQLListSpecImpl sqlListSpec, DatabaseImpl database, String countQuery) {
        Lister lister;
        lister = new Lister(database);

        lister.adjustListSpecForReportingDb(sqlListSpec, false, null);
        lister.setCountQuery(countQuery);
        return lister;
    }

    /**
     * Map the database exception into corresponding message.
     * 
     * @param aPage
     *            The results page.
     * @param thread
     *            The {@link PRThread}.
     * @return Mapped message.
     */
    private String mapDatabaseException(ClipboardPage aPage, PRThread thread) {
        String dbProduct = null;
        try {
            // Finds the product name through the class named in the page's .pyObjClass. If that
            // lookup throws DatabaseException, null is returned and the caller falls back to the
            // generic message.
            dbProduct = thread.getDatabase().getClassDef(aPage.getString(".pyObjClass")).getDBProductName(thread.getPublicAPI());
        } catch (DatabaseException ex) {
            return null;
        }
        String message = null;
        // Dispatches by name prefix, checked in this order; a product that matches none of the
        // prefixes gives null, so the generic message is used.
        if (dbProduct.startsWith("DB2")) {
            message = mapExceptionForDB2(aPage, thread);
        } else if (dbProduct.startsWith("Oracle")) {
            message = mapExceptionForOracle(aPage, thread);
        } else if (dbProduct.startsWith("Microsoft")) {
            message = mapExceptionForSQLServer(aPage, thread);
        } else if (dbProduct.startsWith("PostgreSQL")) {
            message = mapExceptionForPostgreSQL(aPage, thread);
        } else if (dbProduct.startsWith("Teradata")) {
            message = mapExceptionForTeradata(aPage, thread);
        }
        return message;
    }

    /**
     * Each mapper checks its conditions in order, and a later match overwrites an earlier one, so
     * the last matching check wins. For example, a DB2 page with SQL code 57014 and vendor error
     * -811 ends with the pzMoreThanOneRow text, not the timeout text. Null means no mapping
     * applies.
     */
    private String mapExceptionForDB2(ClipboardPage aPage, PRThread thread) {
        String message = null;
        // The timeout message comes from a tab-delimited parameterized string, with
        // pyQueryTimeoutInterval appended as its argument.
        if (aPage.getString("pxRDBSQLCode").equals("57014")) {
            message = thread
                    .getPublicAPI()
                    .getLocalizedTextForParameterizedString(
                            "pxRequestor.pyMessageLabel",
                            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzQueryTimeout\t"
                                    + aPage.getString("pyQueryTimeoutInterval"));
        }
        // The vendor code is trimmed before comparison, so a padded value such as " -811 " still
        // matches.
        String vendorErrorCode = aPage.getString("pxRDBSQLVendorError1").trim();
        if (vendorErrorCode.equals("-811")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneRow");
        }
        
        // Both -216 and -412 map to the same pzMoreThanOneCol key.
        if (vendorErrorCode.equals("-216") || vendorErrorCode.equals("-412")) {
            message = thread.getPublicAPI()
                    .getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneCol");
        }

        if (vendorErrorCode.equals("-112")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                    "pzSubReptColInAggField");
        }
        if (vendorErrorCode.equals("-214")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                    "pzSubReptColInGrpByField");
        }
        return message;
    }

    private String mapExceptionForOracle(ClipboardPage aPage, PRThread thread) {
        String message = null;
        // Here SQL code 72000 selects the same timeout message that DB2 selects with 57014.
        if (aPage.getString("pxRDBSQLCode").equals("72000")) {
            message = thread
                    .getPublicAPI()
                    .getLocalizedTextForParameterizedString(
                            "pxRequestor.pyMessageLabel",
                            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzQueryTimeout\t"
                                    + aPage.getString("pyQueryTimeoutInterval"));
        }
        String vendorErrorCode = aPage.getString("pxRDBSQLVendorError1").trim();
        if (vendorErrorCode.equals("1427")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneRow");
        }
        if (vendorErrorCode.equals("913")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneCol");
        }
        if (vendorErrorCode.equals("22818")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                    "pzSubReptColInGrpByField");
        }
        return message;
    }

    private String mapExceptionForSQLServer(ClipboardPage aPage, PRThread thread) {
        String message = null;
        String vendorErrorMessage = aPage.getString("pxRDBSQLVendorMessage1");
        // SQL Server timeouts are detected from the vendor message text rather than from the SQL
        // code.
        if (vendorErrorMessage.contains("The query has timed out")) {
            message = thread
                    .getPublicAPI()
                    .getLocalizedTextForParameterizedString(
                            "pxRequestor.pyMessageLabel",
                            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzQueryTimeout\t"
                                    + aPage.getString("pyQueryTimeoutInterval"));
        }
        String vendorErrorCode = aPage.getString("pxRDBSQLVendorError1").trim();
        // Code 164 yields a fixed English sentence instead of a localized key.
        if (vendorErrorCode.equals("164")) {
            message = "Microsoft SQLServer does not support GROUP BY clauses that contain only literals. Please use atleast one property that is exposed as a column in the database.";
        }
        if (vendorErrorCode.equals("512")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneRow");
        }
        if (vendorErrorCode.equals("116")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneCol");
        }
        if (vendorErrorCode.equals("130")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                    "pzSubReptColInAggField");
        }
        if (vendorErrorCode.equals("144")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                    "pzSubReptColInGrpByField");
        }
        return message;
    }

    private String mapExceptionForPostgreSQL(ClipboardPage aPage, PRThread thread) {
        String message = null;
        if (aPage.getString("pxRDBSQLCode").equals("57014")) {
            message = thread
                    .getPublicAPI()
                    .getLocalizedTextForParameterizedString(
                            "pxRequestor.pyMessageLabel",
                            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzQueryTimeout\t"
                                    + aPage.getString("pyQueryTimeoutInterval"));
        }
        // For PostgreSQL, row and column errors are matched on vendor message text: the row case
        // needs an exact match after trimming, while the column case only needs the text to appear
        // somewhere in the message.
        String vendorErrorMessage = aPage.getString("pxRDBSQLVendorMessage1").trim();
        if (vendorErrorMessage.equals("ERROR: more than one row returned by a subquery used as an expression")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneRow");
        }
        if (vendorErrorMessage.contains("ERROR: subquery has too many columns")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneCol");
        }

        return message;
    }

    private String mapExceptionForTeradata(ClipboardPage aPage, PRThread thread) {
        String message = null;
        if (aPage.getString("pxRDBSQLCode").equals("802")) {
            message = thread
                    .getPublicAPI()
                    .getLocalizedTextForParameterizedString(
                            "pxRequestor.pyMessageLabel",
                            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzQueryTimeout\t"
                                    + aPage.getString("pyQueryTimeoutInterval"));
        }
        String vendorErrorCode = aPage.getString("pxRDBSQLVendorError1").trim();
        // Teradata maps code 3863 to its own key, pzMoreThanOneColSameAlias, which no other mapper
        // uses.
        if (vendorErrorCode.equals("3863")) {
            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                    "pzMoreThanOneColSameAlias");
        }
        if (vendorErrorCode.equals("3669")) {

            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneRow");
        }
        // Matched by containment rather than equality, so any vendor code that contains these
        // digits selects pzMoreThanOneCol.
        if (vendorErrorCode.contains("3607")) {

            message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzMoreThanOneCol");
        }
        return message;
    }

    /**
     * Log the details about the query executed to security logsensor
     * 
     * @param className
     *            class name of the sql query executed
     * @param ruleName
     *            rule name of the sql query
     * @param query
     *            sql query executed
     * @param outcome
     *            outcome of the execution
     * @param thread
     *            PRThread
     */
    private void logSecurityEvent(String className, String ruleName, String query, String outcome, PRThread thread) {
        // The logger comes from the current engine session, not from the thread, so it is still
        // fetched when thread is null; in that case tools is null and is passed to the logger as
        // null.
        ISecurityEventLogger logger = PREngineProvider.getSession().getSecurityEventLogger();
        PublicAPI tools = null != thread ? thread.getPublicAPI() : null;
        String KSEC_DB_QUERY_EXECUTED = "Database query has executed";

        // Log event entry with appropriate data
        if (logger.isEventLoggable(tools, KSEC_DB_QUERY_EXECUTED, null)) {
            // The map holds the results page name, the class name and the query text exactly as
            // logged, whether preprocessed or raw.
            Map<String, String> map = new HashMap<String, String>();
            map.put("ruleName", ruleName);
            map.put("className", className);
            map.put("sqlQuery", query);
            logger.logDataAccessEvent(tools, KSEC_DB_QUERY_EXECUTED, outcome,
                    "executeQuery that returns clipboardpage has invoked", map);
        }
    }
}
