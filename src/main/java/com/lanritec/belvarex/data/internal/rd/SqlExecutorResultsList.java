/*
 * Provides the resolve and generate steps for executors that return SQL text rather than a results
 * page. The resolver and generator come once from the factory at construction. Subclasses call
 * resolveContent first and then generateQuery. Failures come back as false or null instead of page
 * messages.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.querygen.GenerateQueryException;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.rd.resolve.UserResolveReportException;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * The type parameter B is not used inside this class.
 */
public class SqlExecutorResultsList<T extends ReportContent, B>
{
  private static final String VERSION = ModuleVersion.register("$Id: SqlExecutorResultsList.java 160697 2015-10-29 09:09:55Z JaneDoe $");


  private ContentResolver<T> reportResolver;
  private QueryGenerator<T, String> queryGenerator;

  public SqlExecutorResultsList(ExecutionComponents componentFactory)
  {
    this.reportResolver = componentFactory.getContentResolver();
    this.queryGenerator = componentFactory.getQueryGenerator();
  }

  /**
   * Returns false when the skip-when-policy-not-found flag is set, or when resolution throws for
   * content that is not a subreport. For subreports the exception propagates. Unlike
   * SQLExecutorResultsCP, set queries do not rethrow and no messages are copied anywhere.
   */
  protected boolean resolveContent(T reportContent, ParameterPage params, PRThread thread)
  {

    try
    {
        reportResolver.resolve(reportContent, params, thread);
        if(reportContent.getBasicInfo().skipWhenPolicyNotFound())
          return false;
        else
         return true;
    }
    catch (UserResolveReportException ex)
    {
      if (reportContent.getBasicInfo().isSubReport())
      {
        throw ex;
      }
      return false;
    }
    catch (UnexpectedResolveReportException uex)
    {
      if (reportContent.getBasicInfo().isSubReport())
      {
        throw uex;
      }
      return false;
    }
  }

  /**
   * Returns null when the generator throws GenerateQueryException, and the exception's message is
   * discarded.
   */
  protected String generateQuery(T content, PRThread thread)
  {
    String sql = null;
    try
    {
      sql = queryGenerator.generateQuery(content, thread);
    }
    catch (GenerateQueryException ex)
    {
      return null;
    }
    return sql;
  }

}
