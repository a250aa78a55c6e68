/*
 * Runs a report's SQL query and hands the rows back through a result packager. The raw query is
 * first preprocessed with the report's prepared values. It is then wrapped in a result set
 * specification with the report's class name, record limit and query timeout, and listed against
 * the thread's database. The filled packager is appended to the caller's list. Each call, whether
 * it succeeds or fails, ends by logging a data-access security event with the class name, results
 * page name, processed query and outcome.
 */
package com.lanritec.belvarex.data.internal.rd.queryexec;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.access.ResultSetResultPackager;
import com.lanritec.belvarex.data.internal.access.SQLResultSetSpecification;
import com.lanritec.belvarex.data.internal.access.SQLResultSetSpecificationImpl;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SqlQueryResultSetExecutor implements QueryExecutor<ReportContent, String, List<ResultSetResultPackager>> {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  static final LogHelper oLog = new LogHelper(SqlQueryResultSetExecutor.class);

  @Override
  public void executeQuery(String query, ReportContent content, List<ResultSetResultPackager> results, PRThread thread) {
    String processedQuery = null;
    // Stays "Failure" unless every step up to adding the packager succeeds, so the finally block
    // logs the true outcome.
    String outcome = "Failure";
    try {
      List<PreparedStatementInsert> prepStmtInserts = new ArrayList<PreparedStatementInsert>();
      // prepStmtInserts goes in empty and is then passed, together with the processed query, to
      // the specification.
      processedQuery = DatabaseUtils.preProcessQuery(query, content.getPreparedValues(), prepStmtInserts);
      EngineDatabase db = (EngineDatabase) thread.getDatabase();
      String className = content.getBasicInfo().getClassName();
      SQLResultSetSpecification listSpec = new SQLResultSetSpecificationImpl(processedQuery, db, prepStmtInserts, className,
          (int) content.getBasicInfo().getMaxRecords(), 0, content.getBasicInfo().getQueryTimeout());
      ResultSetResultPackager reSetPackager = executeQuery(listSpec, db, content, thread);
      results.add(reSetPackager);
      outcome = "Success";
    } catch (Exception ex) {
      String errorMessage = "An error occured on executing the query for the report definition - " + ex.getMessage();
      oLog.error(errorMessage, ex);
      // processedQuery is still null here if preprocessing itself threw.
      oLog.error("Query: " + processedQuery);
      // Every failure, checked or unchecked, is rethrown as ExecuteQueryException with the same
      // message and the original cause.
      throw new ExecuteQueryException(errorMessage, ex);
    } finally {
      // Runs on both the success and the failure path; after a preprocessing failure the logged
      // query is null.
      logSecurityEvent(content.getBasicInfo().getClassName(), content.getBasicInfo().getResultsPageName(), processedQuery, outcome, thread);
    }
  }

  /**
   * Takes the packager from the specification, lets the database list rows into it, and returns
   * that same packager instance.
   */
  private ResultSetResultPackager executeQuery(SQLResultSetSpecification listSpec, EngineDatabase db, ReportContent content, PRThread thread) throws DatabaseException {
    ResultSetResultPackager reSetPackager = listSpec.getResultSetPackager();
    db.list(listSpec, reSetPackager);
    return reSetPackager;
  }

  private String getClassName(ReportContent content) {
    String className;
    if (content.getBasicInfo().isInsertWithSelect()) {
      className = content.getInsertInfo().getTargetClass();
    } else {
      className = content.getBasicInfo().getClassName();
    }
    return className;
  }
  
  /**
   * The detail map is built only when the logger accepts this event; a null thread means a null
   * PublicAPI is passed to the logger.
   */
  private void logSecurityEvent(String className, String ruleName, String query, String outcome, PRThread thread) {
    ISecurityEventLogger logger = PREngineProvider.getSession().getSecurityEventLogger();
    PublicAPI tools = null != thread ? thread.getPublicAPI() : null;

    if (logger.isEventLoggable(tools, "Database query has executed", null)) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("ruleName", ruleName);
      map.put("className", className);
      map.put("sqlQuery", query);

      logger.logDataAccessEvent(tools, "Database query has executed", outcome, "executeQuery that returns resultset has invoked", map);
    }
  }
}
