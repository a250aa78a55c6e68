/*
 * Produces SQL text for report content without running it. Main reports are resolved and then
 * passed to the generator, and the SQL is returned. Subreports are only resolved, and an empty
 * string is returned. ContentExecutionException propagates, other exceptions are logged and
 * swallowed, and the caller never receives null.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentExecutionException;
import com.lanritec.belvarex.data.external.query.ContentExecutor;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class SqlQueryGeneratorWithPrepValues extends SqlExecutorResultsList<ReportContent, ReportContent> implements ContentExecutor<ReportContent, String>
{
  private static final String                            VERSION                          = ModuleVersion.register("$Id: SqlQueryGeneratorWithPrepValues.java 159742 2015-10-22 09:06:16Z JaneDoe $");
  private final static LogHelper                   oLog                            = new LogHelper(SqlQueryGeneratorWithPrepValues.class);

  public SqlQueryGeneratorWithPrepValues(ExecutionComponents componentFactory)
  {
    super(componentFactory);
  }

  @Override
  public String execute(ReportContent reportContent, ParameterPage params, PRThread thread)
  {
    String sql="";
    try
    {      
      // A subreport is resolved only, so sql stays empty. Resolution failures surface as
      // exceptions, since resolveContent rethrows for subreports.
      if (reportContent.getBasicInfo().isSubReport())
      {
        executeSubReport(reportContent, params, thread);
      }
      else
      {
        sql=executeMainReport(reportContent, params, thread);
      }
    }
    catch(ContentExecutionException ex)
    {
      // Rethrown before the generic catch below, so this exception type reaches the caller.
      throw ex; 
    }
    catch(Exception ex)
    {
      // Any other exception is logged without its details, and the method goes on to return the
      // current sql value.
      oLog.error("Error in query generation");
    }
        // A null from executeMainReport, caused by a skipped or failed resolution or a generation
        // error, becomes an empty string.
        return sql != null ? sql.toString() : "";
  }

  public String executeMainReport(ReportContent reportContent, ParameterPage params, PRThread thread)
  {
       // Generation is attempted only after resolution succeeds.
       if (!resolveContent(reportContent, params, thread))
        {
          return null;
        }
      return generateQuery(reportContent, thread);
  }

  public void executeSubReport(ReportContent reportContent, ParameterPage params, PRThread thread)
  {
    // The boolean result is ignored; for subreports, failures arrive as exceptions from
    // resolveContent instead.
    resolveContent(reportContent, params, thread);
  }

}
