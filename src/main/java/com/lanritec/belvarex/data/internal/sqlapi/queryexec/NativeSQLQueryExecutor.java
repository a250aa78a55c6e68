/*
 * Runs a native SQL query for a report definition. It binds prepared values into the query text,
 * builds a list specification, and then either hands it to a no-logging processor chosen for the
 * class and database or lists it directly through the engine database. The resulting packager is
 * appended to the caller's results list. In the finally block a security data-access event is
 * recorded with the class name, the processed SQL and an outcome of Success or Failure.
 */
package com.lanritec.belvarex.data.internal.sqlapi.queryexec;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecification;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecificationImpl;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.rd.queryexec.ExecuteQueryException;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor.NoLoggingProcessor;
import com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor.NoLoggingProcessorSelector;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeSQLQueryExecutor implements QueryExecutor<NativeSQLContent, String, List<ResultSetPackager>> {
    /**
     * The SCCS identity of this code.
     */
    private static final String VERSION = ModuleVersion.register("$Id: NativeSQLQueryExecutor.java 202460 2016-07-08 08:57:48Z DevUserA $");
    
    /**
     * {@link LogHelper} instance for {@link NativeSQLQueryExecutor}
     */
    static final LogHelper oLog = new LogHelper(NativeSQLQueryExecutor.class);
    
    /*
     * (non-Javadoc)
     * @see
     * com.lanritec.belvarex.data.external.query.QueryExecutor#executeQuery(java
     * .lang.Object, java.lang.Object, java.lang.Object,
     * com.lanritec.belvarex.pub.context.PRThread)
     */
    @Override
    public void executeQuery(String query, NativeSQLContent content, List<ResultSetPackager> results, PRThread thread) {
        // Stays null if preprocessing throws, in which case the security event logs a null query.
        String processedQuery = null;
        // Switched to Success only after the packager has been added, so any earlier failure is
        // logged as Failure.
        String outcome = "Failure";
        try {
            // Passed to preProcessQuery and then into the list specification, so both work from
            // the same list of inserts.
            List<PreparedStatementInsert> prepStmtInserts = new ArrayList<PreparedStatementInsert>();
            processedQuery = DatabaseUtils.preProcessQuery(query, content.getPreparedValues(), prepStmtInserts);
            EngineDatabase db = ((EngineDatabase) thread.getDatabase());
            // The specification carries the processed SQL, the inserts, the class name, the record
            // cap cast to int, and the fetch size.
            NativeSQLListSpecification listSpec = new NativeSQLListSpecificationImpl(processedQuery, db, prepStmtInserts, content
                    .getBasicInfo().getClassName(), (int) content.getBasicInfo().getMaxRecords(), content.getFetchSize());
            ResultSetPackager reSetPackager = executeQuery(listSpec, db, content, thread);
            results.add(reSetPackager);
            outcome = "Success";
        } catch (Exception ex) {
            String errorMessage = "An error occured on executing the query for the report definition - " + ex.getMessage();
            if (oLog.isDebugEnabled()) {
                // Log the exception trace at debug level
                oLog.debug("Error trace: ", ex);
            }   
            // Every failure is wrapped with a report-definition message; the full stack trace is
            // logged only at debug level.
            throw new ExecuteQueryException(errorMessage, ex);
        }finally{
            logSecurityEvent(content.getBasicInfo().getClassName(),processedQuery,outcome,thread);
        }
    }

    private ResultSetPackager executeQuery(NativeSQLListSpecification listSpec, EngineDatabase db, NativeSQLContent content,
            PRThread thread) throws DatabaseException {
        // In no-logging mode the processor is selected for the target class; for INSERT ... SELECT
        // that is the insert's target class, as returned by getClassName.
        if (content.isNoLoggingMode()) {
            NoLoggingProcessor noLoggingProcessor = NoLoggingProcessorSelector.getNoLoggingProcessor(getClassName(content), db);
            return noLoggingProcessor.executeQuery(listSpec, db, content, thread);
        } else {
            // On the direct path the specification supplies the packager, which db.list then
            // fills.
            ResultSetPackager reSetPackager = listSpec.getResultSetPackager();
            try {
                db.list(listSpec, reSetPackager);
            } catch (Exception ex) {
                // Close the result set packager before rethrowing
                closeResultSetPackager(reSetPackager);
                // The original exception is rethrown unchanged. Close failures are only logged, so
                // they never mask it.
                throw ex;
            }
            return reSetPackager;
        }
    }
    
    private void closeResultSetPackager(ResultSetPackager resultSetPackager) {
        try {
            if (resultSetPackager != null) {
                resultSetPackager.close();
            }
        } catch (DatabaseException ex) {
            oLog.error("Encountered exception when closing ResultSetPackager", ex);
        }
    }
    
    private String getClassName(NativeSQLContent content) {
        // For an insert-with-select, the class being written to decides the processor, not the
        // source class.
        if (content.getBasicInfo().isInsertWithSelect()) {
            return content.getInsertInfo().getTargetClass();
        }
        return content.getBasicInfo().getClassName();
    }
    
    private void logSecurityEvent(String className, String query, String outcome, PRThread thread) {
        ISecurityEventLogger logger = PREngineProvider.getSession().getSecurityEventLogger();
        // The thread may be null, and the public API handle passed to the logger is then null too.
        PublicAPI tools = null != thread ? thread.getPublicAPI() : null;
        // The map is built and the event logged only when the logger accepts this event name.
        if (logger.isEventLoggable(tools,SECURITY_EVENT, null)) {
            Map<String, String> map = new HashMap<String,String>();
            map.put("className", className);
            map.put("sqlQuery", query);
            logger.logDataAccessEvent(tools, SECURITY_EVENT, outcome, null, map);
        }
    }
    private static final String SECURITY_EVENT = "Native sql has executed";
}
