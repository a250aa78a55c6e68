/*
 * Runs a report definition for Cassandra and records the outcome on a clipboard results page. Both
 * entry points send subreports and set queries to executeSubReport. They send main reports either
 * through resolution and validation, or, when the content is already resolved, straight to query
 * generation. The generation step writes the timeout, the field mappings and the prepared values
 * onto the results page, and builds CQL through CqlGenerator. That CQL is then stored as text or
 * executed. Every call is timed, and statistics are logged in a finally block whether it succeeds
 * or fails.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentExecutionException;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.PagingInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.ReportStatistics;
import com.lanritec.belvarex.data.external.rd.validators.Validator;
import com.lanritec.belvarex.data.external.rd.validators.ValidatorFactory;
import com.lanritec.belvarex.data.internal.query.CassandraQueryDefinition;
import com.lanritec.belvarex.data.internal.query.From;
import com.lanritec.belvarex.data.internal.query.exec.CqlExecutionContext;
import com.lanritec.belvarex.data.internal.query.exec.CqlGenerator;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.QueryDefinition;

public class CqlReportExecutor extends SQLExecutorResultsCP<ReportContent> implements LogicalContentExecutor<ReportContent, ClipboardPage>
{
  private static final String VERSION = ModuleVersion.register( "$Id: CqlReportExecutor.java 190466 2017-05-03 08:07:37Z JaneDoe $" );

  static final LogHelper oLog = new LogHelper( SqlReportExecutor.class );

  public CqlReportExecutor( final ExecutionComponents componentFactory )
  {
    super( componentFactory );
  }

  @Override
  public ClipboardPage execute( ReportContent content, ParameterPage paramPage, PRThread thread )
  {
    ClipboardPage resultsPage = null;
    boolean success = true;

    // Timing starts before the branch, so the logged time covers resolution, generation and
    // execution together.
    long startTime = System.currentTimeMillis();
    try
    {
      // Check if this content represents a subreport (i.e. part of main report)
      if ( content.getBasicInfo().isSubReport() || content.getBasicInfo().isSetQuery() )
      {
        resultsPage = executeSubReport( content, paramPage, thread );
      }
      else
      {
        resultsPage = executeMainReport( content, paramPage, thread );
      }
    }
    catch ( ContentExecutionException ex )
    {
      // The failure is marked so the statistics record an error count of 1, and the exception is
      // then passed on to the caller unchanged.
      success = false;
      throw ex;
    }
    catch ( Exception ex )
    {
      // Any other exception is logged and not rethrown. resultsPage is only assigned when a branch
      // returns normally, so in this case the method returns null.
      oLog.error( "Exception executing report definition: ", ex );
      success = false;
    }
    finally
    {
      long endTime = System.currentTimeMillis();

      // The finally block runs on success, on a swallowed failure and on a rethrow alike. For a
      // start of 1000 ms and an end of 1250 ms, it logs 250.
      logStatistics( content, resultsPage, (endTime - startTime), success, thread );
    }

    return resultsPage;
  }

  /**
   * The flow matches execute, except that main reports go through executeResolvedMainReport, which
   * skips the resolution and validation steps.
   */
  @Override
  public ClipboardPage executeResolved(ReportContent content,
                                       QueryDefinition queryDefinition,
                                       ParameterPage paramPage,
                                       PRThread thread)
  {
    ClipboardPage resultsPage = null;
    boolean success = true;

    long startTime = System.currentTimeMillis();
    try
    {
      // Check if this content represents a subreport (i.e. part of main report)
      if ( content.getBasicInfo().isSubReport() || content.getBasicInfo().isSetQuery() )
      {
        resultsPage = executeSubReport( content, paramPage, thread );
      }
      else
      {
        resultsPage = executeResolvedMainReport( content, paramPage, thread );
      }
    }
    catch ( ContentExecutionException ex )
    {
      success = false;
      throw ex;
    }
    catch ( Exception ex )
    {
      oLog.error( "Exception executing report definition: ", ex );
      success = false;
    }
    finally
    {
      long endTime = System.currentTimeMillis();

      logStatistics( content, resultsPage, (endTime - startTime), success, thread );
    }

    return resultsPage;
  }

  private ClipboardPage executeResolvedMainReport( ReportContent content, ParameterPage paramPage, PRThread thread) {
    ClipboardPage resultsPage = getResultsPage( content, thread );
    // Paging values are written before any query work, so they are on the page even if generation
    // stops early.
    setPagingInfoInResultsPage( content, resultsPage );
    return executeResolvedReportContent(content, thread, resultsPage);
  }

  public ClipboardPage executeMainReport( ReportContent content, ParameterPage paramPage, PRThread thread )
  {
    ClipboardPage resultsPage = getResultsPage( content, thread );
    setPagingInfoInResultsPage( content, resultsPage );
    // If resolution fails, the page is returned as it stands and no query is generated or run.
    if ( !resolve( content, resultsPage, paramPage, thread ) )
    {
      return resultsPage;
    }

    // Validation runs only after resolution succeeds, because it checks the resolved content.
    if ( !validateResolvedContent( content, resultsPage ) )
    {
      return resultsPage;
    }

    return executeResolvedReportContent( content, thread, resultsPage );
  }

  private ClipboardPage executeResolvedReportContent( ReportContent content, PRThread thread, ClipboardPage resultsPage )
  {
    // The timeout and the mappings are written before generation, so they appear on the page even
    // when generation yields nothing.
    setQueryTimeoutInResultsPage( content, resultsPage );
    MAPPINGS_UPDATER.setMappingInResultsPage( resultsPage, content );

    String cql = generateQuery( content, resultsPage, thread );
    // Generation stops the flow when the CQL is empty or when the page already holds messages, for
    // example ones recorded through the execution context.
    if ( cql.isEmpty() || resultsPage.hasMessages() )
      return resultsPage;

    // In query-only and bind-variable modes, the CQL text is stored in pxSQL instead of being
    // executed.
    if ( content.getBasicInfo().isQueryOnlyMode() || content.getBasicInfo().isQueryWithBindVariablesMode() )
    {
      resultsPage.putString( "pxSQL", cql );
    }
    else
    {
      executeQuery( cql, content, resultsPage, thread );
    }

    // Prepared values are written in both the store-text and the execute branches.
    MAPPINGS_UPDATER.setPreparedValuesInResultsPage( resultsPage, content );
    return resultsPage;
  }

  public ClipboardPage executeSubReport( ReportContent content, ParameterPage paramPage, PRThread thread )
  {
    ClipboardPage resultsPage = null;

    resolve( content, resultsPage, paramPage, thread );

    // The validator is picked by the content's database type, and its issues are copied onto the
    // page only when that page is non-null.
    DatabaseType type = content.getBasicInfo().getDatabaseType();
    Validator validator = ValidatorFactory.getInstance( type );

    boolean validationResult = validator.validate( content );
    if ( !validationResult && resultsPage != null )
    {
      for ( String message : validator.getIssues() )
      {
        resultsPage.addMessage( message );
      }
    }
    return resultsPage;
  }


  @Override
  protected String generateQuery( final ReportContent content, final ClipboardPage resultsPage, final PRThread thread )
  {
    CassandraQueryDefinition query = From.reportContent( content );
    // The last argument is false in query-only mode and true in every other mode.
    CqlExecutionContext ctx = new CqlExecutionContext( thread, resultsPage, !content.getBasicInfo().isQueryOnlyMode() );

    CqlGenerator generator = new CqlGenerator( ctx );
    return generator.generateCql( query );
  }

  private void logStatistics( ReportContent content, ClipboardPage resultsPage, long executionTime, boolean success, PRThread thread )
  {
    // When report statistics are turned off, no statistics page is created.
    if ( !((PegaAPI) thread.getPublicAPI()).getReportStats().isEnabledReportStats() )
    {
      return;
    }

    ReportStatistics stats = content.getReportStatistics();

    // Statistics are logged only for top-level reports, not subreports or set queries, that have a
    // non-blank instance key.
    if ( !content.getBasicInfo().isSubReport() && !content.getBasicInfo().isSetQuery() && !StringUtils.isBlank( stats.getInsKey() ) )
    {
      ClipboardPage page = thread.createPage( "Log-ReportStatistics", "" );
      page.putString( "pxObjClass", "Log-ReportStatistics" );
      page.putString( "pxReportInsKey", stats.getInsKey() );
      page.putString( "pxModeOfExecution", stats.getModeOfExecution() );
      page.putString( "pyClassName", stats.getClassName() );
      page.putString( "pyStreamName", stats.getStreamName() );
      page.putString( "pxCreateSystemID", thread.getPublicAPI().findPage( "pxProcess" ).getString( "pxSystemNodeID" ) );
      page.putString( "pxReportOperator", thread.getRequestorPage().getString( "pyUserIdentifier" ) );
      page.putString( "pxSessionId", thread.getRequestorPage().getString( "pzRequestorId" ) );
      page.putString( "pxExecutionTime", String.valueOf( executionTime ) );
      // Each logged call counts as a single execution.
      page.putString( "pxReportExecutionCount", "1" );
      page.putString( "pyIsReportViewer", "" + content.getBasicInfo().isReportViewerMode() );

      // A failed run records one error and no row count. A successful run copies the result count
      // from the results page.
      if ( !success )
      {
        page.putString( "pxErrorCount", "1" );
      }
      else
      {
        page.putString( "pxErrorCount", "0" );
        page.putString( "pxRowsRetrieved", resultsPage.getString( ".pxResultCount" ) );
      }

      ((PegaAPI) thread.getPublicAPI()).getReportStats().addReportStats( page );
    }
  }

  private void setPagingInfoInResultsPage( ReportContent content, ClipboardPage resultsPage )
  {
    PagingInfo pagingInfo = content.getPagingInfo();

    // With paging on, the page index, page size and total-count flag are written. Otherwise the
    // start index and row count are written, and the paging properties are removed so that values
    // left from an earlier run do not remain.
    if ( pagingInfo.isEnabled() )
    {

      resultsPage.putString( "pyPageIndex", String.valueOf( pagingInfo.getIndex() ) );
      resultsPage.putString( "pyPageSize", String.valueOf( pagingInfo.getSize() ) );
      resultsPage.putString( "pyReturnTotalResultCount", String.valueOf( pagingInfo.isReturnTotalCount() ) );

    }
    else
    {
      resultsPage.putString( "pyStartIndex", String.valueOf( content.getBasicInfo().getStartIndex() ) );
      resultsPage.putString( "pyRowCount", String.valueOf( content.getBasicInfo().getRowCount() ) );

      resultsPage.getProperty( "pyPageIndex" ).removeFromClipboard();
      resultsPage.getProperty( "pyPageSize" ).removeFromClipboard();
      resultsPage.getProperty( "pyReturnTotalResultCount" ).removeFromClipboard();

    }
  }

  private void setQueryTimeoutInResultsPage( ReportContent content, ClipboardPage resultsPage )
  {
    resultsPage.putString( "pyQueryTimeoutInterval", String.valueOf( content.getBasicInfo().getQueryTimeoutInterval() ) );
  }
}
