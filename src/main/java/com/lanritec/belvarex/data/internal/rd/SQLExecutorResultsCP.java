/*
 * Runs report content through resolution, validation, SQL generation and execution, using the
 * resolver, generator and executor taken once from an ExecutionComponents factory. resolveQuery is
 * the public entry point: it obtains and clears the results page, resolves, then validates.
 * generateQuery and executeQuery are protected steps for callers and subclasses to run after it.
 * Most failures become messages on the results page and a null or false result. Subreports and set
 * queries instead let resolution exceptions propagate.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.validators.Validator;
import com.lanritec.belvarex.data.external.rd.validators.ValidatorFactory;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ResultsPageResolver;
import com.lanritec.belvarex.data.internal.rd.queryexec.ExecuteQueryException;
import com.lanritec.belvarex.data.internal.rd.querygen.GenerateQueryException;
import com.lanritec.belvarex.data.internal.rd.resolve.DistinctsExecutionSuccess;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.rd.resolve.UserResolveReportException;
import com.lanritec.belvarex.data.internal.sqlapi.distinctretriever.DistinctValueUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class SQLExecutorResultsCP<T extends ReportContent>
{
  private static final String                            VERSION                          = ModuleVersion.register("$Id: SQLExecutorResultsCP.java 192159 2016-05-11 08:57:20Z JohnRoe $");
  static final LogHelper                           oLog                             = new LogHelper(SQLExecutorResultsCP.class);
  /**
   * Shared by all instances and subclasses through its static declaration.
   */
  protected static final MappingsUpdater<ReportContent>     MAPPINGS_UPDATER                 = new MappingsUpdater<ReportContent>();

  private ContentResolver<T>                             resolver;
  protected QueryGenerator<T, String>                     queryGenerator;
  /**
   * Fills the results page handed to it rather than returning a new one.
   */
  private QueryExecutor<T, String, ClipboardPage>       queryExecutor;

  public SQLExecutorResultsCP(ExecutionComponents componentFactory)
  {
    this.resolver = componentFactory.getContentResolver();
    this.queryGenerator = componentFactory.getQueryGenerator();
    this.queryExecutor = componentFactory.getQueryExecutor();
  }

  /**
   * Returns true only when resolution succeeds, the policy-not-found skip flag is clear, and the
   * content is in neither validation nor resolution mode.
   */
  protected boolean resolve(T content, ClipboardPage resultsPage, ParameterPage params, PRThread thread)
  {
    long start = System.nanoTime();

    try
    {
      resolver.resolve(content, params, thread);
      // Checked after resolution, because the resolver is what sets this flag.
      if (content.getBasicInfo().skipWhenPolicyNotFound())
      {
        return false;
      }
    }
    catch (UserResolveReportException | UnexpectedResolveReportException ex)
    {
      // Subreports and set queries rethrow so the enclosing report can handle the failure.
      // Otherwise the messages the resolver gathered on the content are copied to the results
      // page.
      if (content.getBasicInfo().isSubReport() || content.getBasicInfo().isSetQuery())
      {
        throw ex;
      }
      for (String msg : content.getMessages())
      {
        resultsPage.addMessage(msg);
      }
      return false;
    }

    // Validation or resolution mode stops after resolution; false keeps callers from going on to
    // generate or execute.
    if (content.isValidationMode() || content.isResolutionMode())
      return false;

    if (oLog.isTraceEnabled())
    {
      // Logged only on the success path, as elapsed nanoseconds since entry.
      oLog.trace("Resolution time (ns): " + (System.nanoTime() - start));
    }

    return true;
  }

  protected String generateQuery(T content, ClipboardPage resultsPage, PRThread thread)
  {
    String sql = null;
    try
    {
      sql = queryGenerator.generateQuery(content, thread);
    }
    catch (GenerateQueryException ex)
    {
      // The generation error becomes a page message, and null tells the caller that no SQL exists.
      resultsPage.addMessage(ex.getMessage());
      return null;
    }
    if (oLog.isTraceEnabled())
    {
      // Logs the generated SQL together with the content's bind values, so both can be traced from
      // one line.
      oLog.trace("SQL: " + sql + ", Binds: " + content.getPreparedValues());
    }
    return sql;
  }

  protected boolean executeQuery(String query, T content, ClipboardPage resultsPage, PRThread thread)
  {
    // Timing starts before execution so the alert covers only the executor call; for example, a
    // start of 1000 and an end of 1250 log 250 ms.
    long startTime = System.currentTimeMillis();
    try
    {
      queryExecutor.executeQuery(query, content, resultsPage, thread);
    }
    catch (ExecuteQueryException ex)
    {
      // An execution failure is reported as a page message rather than thrown.
      resultsPage.addMessage(ex.getMessage());
      return false;
    }
    if (content.isLogAlertIfDistinct())
    {
      long endTime = System.currentTimeMillis();
      long executionTime = endTime - startTime;
      // The alert needs both the content flag and alert-level logging.
      if (oLog.isAlertEnabled())
      {
        DistinctValueUtils.logAlert(content, resultsPage, executionTime);
      }
    }
    return true;
  }

  public ClipboardPage getResultsPage(T content, PRThread thread)
  {
    // A new ResultsPageResolver is built on each call.
    return new ResultsPageResolver(thread).apply(content);
  }

  public T resolveQuery(T content, ParameterPage params, PRThread thread)
  {
    ClipboardPage resultsPage = getResultsPage(content, thread);
    // Cleared so messages from an earlier run are not mixed with this one.
    resultsPage.clearMessages();

    try
    {

      if (!resolve(content, resultsPage, params, thread))
      {
        return null;
      }

      // Returns the same content object when it passes, or null when resolution or validation
      // fails.
      return (validateResolvedContent(content, resultsPage)) ? content : null;
      
    }
    catch (DistinctsExecutionSuccess succeeded)
    {
      throw (succeeded);
    }

  }

  protected boolean validateResolvedContent(T content, ClipboardPage resultsPage)
  {
    // The validator is chosen by the content's database type.
    DatabaseType type = content.getBasicInfo().getDatabaseType();
    Validator validator = ValidatorFactory.getInstance(type);
    // With a null resultsPage, a failed validation has nowhere to report and the method returns
    // true.
    if (!validator.validate(content) && resultsPage != null)
    {
      for (String message : validator.getIssues())
      {
        resultsPage.addMessage(message);
      }
      return false;
    }
    return true;
  }
}
