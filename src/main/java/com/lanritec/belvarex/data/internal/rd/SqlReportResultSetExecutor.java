/*
 * Resolves report content, generates SQL and runs it through the component factory's query
 * executor, returning the first result-set packager it yields. Null is returned when resolve
 * fails, SQL generation yields nothing, no packager is produced, or the content is in query-only
 * or bind-variable mode, which skips execution. The public execute entry point wraps any exception
 * in PRRuntimeException.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentExecutor;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.belvarex.data.internal.access.ResultSetResultPackager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.List;

public class SqlReportResultSetExecutor extends SqlExecutorResultsList<ReportContent, ReportContent>
                                        implements ContentExecutor<ReportContent, ResultSetResultPackager>
{
  private static final String VERSION = ModuleVersion.register("$Id: $");
  static final LogHelper oLog = new LogHelper(SqlReportResultSetExecutor.class);

  private QueryExecutor<ReportContent, String, List<ResultSetResultPackager>> queryExecutor;
  private NativeSQLInfo sqlInfo;

  public SqlReportResultSetExecutor(ExecutionComponents componentFactory)
  {
    super(componentFactory);
    // The executor is taken once from the component factory and reused for every query this
    // instance runs.
    queryExecutor = componentFactory.getQueryExecutor();
  }


  @Override
  public ResultSetResultPackager execute(ReportContent logicalContent, ParameterPage paramPage, PRThread thread)
  {
    ResultSetResultPackager results = null;

    try
    {
      results = executeSql(logicalContent, paramPage, thread);
    }
    catch (Exception ex)
    {
      // Checked and unchecked failures alike are wrapped, so callers only see PRRuntimeException.
      throw new PRRuntimeException(ex);
    }

    return results;
  }

  public ResultSetResultPackager executeSql(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    ResultSetResultPackager results = null;

    if (!resolveContent(content, paramPage, thread))
    {
      return results;
    }

    String sql = generateQuery(content, thread);

    if (sql == null)
    {
      return results;
    }

    List<ResultSetResultPackager> resultsList = new ArrayList<>();

    // Query-only and bind-variable modes leave the list empty, so the method returns null instead
    // of the SQL text.
    if (!(content.getBasicInfo().isQueryOnlyMode() || content.getBasicInfo().isQueryWithBindVariablesMode()))
    {
      executeQuery(sql, resultsList, content, thread);
    }

    if (!resultsList.isEmpty())
    {
      // Only the first packager is returned; any further entries the executor adds are ignored.
      results = resultsList.get(0);
    }

    return results;
  }

  @Override
  protected String generateQuery(ReportContent content, PRThread thread)
  {
    String sql = super.generateQuery(content, thread);
    return sql;
  }

  private void executeQuery(String query, List<ResultSetResultPackager> results, ReportContent content,
                            PRThread thread)
  {
    queryExecutor.executeQuery(query, content, results, thread);
  }
}
