/*
 * Runs report content as SQL and returns a clipboard page of results, with paging, timeout, count
 * SQL and statistics written onto it. Sub-reports and set queries are only resolved and validated.
 * Main reports are resolved (or taken from an already resolved query definition), validated
 * against rules for their database type, turned into SQL and then either executed or stored on the
 * page as text. When approximate aggregates yield zero rows, the content's aggregate metadata is
 * reverted and the main report runs again. A finally block in each entry point logs statistics,
 * except when distinct values came from stats.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentExecutionException;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.PagingInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.ReportStatistics;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.external.rd.validators.Validator;
import com.lanritec.belvarex.data.external.rd.validators.ValidatorFactory;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.data.internal.rd.resolve.DistinctsExecutionSuccess;
import com.lanritec.belvarex.data.internal.rd.service.ClassInformationService;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.sqlapi.distinctretriever.DistinctValueUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;

/**
 * Executes an SQL query based on report content, by converting content to sql using Report Definition use-cases.
 */
public class SqlReportExecutor extends SQLExecutorResultsCP<ReportContent>
                               implements LogicalContentExecutor<ReportContent, ClipboardPage>
{

  private static final String VERSION = ModuleVersion.register("$Id: SqlReportExecutor.java 190466 2016-05-03 08:07:37Z devuser $");
  static final LogHelper oLog = new LogHelper(SqlReportExecutor.class);

  /**
   * Create new Report Executor object
   *
   * @param componentFactory The factory for required components for executing queries.
   */
  public SqlReportExecutor(ExecutionComponents componentFactory)
  {
    super(componentFactory);
  }

  /**
   * Execute the query definition and return the results.
   *
   * @param content   The logical content of the query to be executed
   * @param paramPage The parameter page containing the parameters used in generating the query
   * @param thread    The thread that is executing the query
   * @return ClipboardPage A clipboard page containing the results of query execution.
   */
  public ClipboardPage execute(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    ClipboardPage resultsPage = null;
    boolean success = true;
    boolean isDistinctResultsFromStatsHit = false;
    long startTime = System.currentTimeMillis();

    try
    {
      // Sub-reports and set queries take a separate path that sets no paging and produces no count
      // SQL.
      if (content.getBasicInfo().isSubReport() || content.getBasicInfo().isSetQuery())
      {
        resultsPage = executeSubReport(content, paramPage, thread);
      }
      else
      {
        resultsPage = executeMainReport(content, paramPage, thread);

        // Fallback applies only when approximation is allowed and pxResultCount is exactly the
        // string "0"; for example, a count of "12" keeps the first result.
        boolean fallback = content.getBasicInfo().isApproximationAllowed()
                           && resultsPage.getString("pxResultCount").compareTo("0") == 0;

        if (fallback)
        {
          oLog.warnForced(
                  "Approximate aggregates are not yet populated for this RD. Falling back to the original execution flow");
          // The aggregate metadata is reverted and the fallback flag set before the rerun, so the
          // second executeMainReport builds SQL from the exact aggregates.
          ResolverUtils.revertMetaDataForAggregates(content);
          content.getBasicInfo().setFallbackFromAppxAggrgate(true);
          resultsPage = executeMainReport(content, paramPage, thread);

        }
      }
    }
    catch (DistinctsExecutionSuccess su)
    {
      // Distinct values were supplied from statistics, so the run counts as successful but no
      // statistics are logged; the page returned is whatever was assigned before the signal,
      // possibly null.
      isDistinctResultsFromStatsHit = true;
    }
    catch (ContentExecutionException ce)
    {
      success = false;
      // The failure flag is set before rethrowing so that the finally block still logs this run as
      // an error.
      throw ce;

    }
    catch (Exception ex)
    {
      // Every other exception is logged but not rethrown. The caller gets whatever page was built so
      // far, possibly null, and the failure is also counted as an error in the statistics.
      success = false;
      oLog.error("Exception while executing report content: " + ex);
    }
    finally
    {
      long endTime = System.currentTimeMillis();

      // Elapsed time covers the whole attempt, including any fallback rerun.
      if (!isDistinctResultsFromStatsHit)
      {
        logStatistics(content, resultsPage, endTime - startTime, success, thread);
      }
    }

    return resultsPage;
  }

  /**
   * Like execute, but a main report is built from a query definition that was already resolved;
   * sub-reports and set queries still go through executeSubReport.
   */
  public ClipboardPage executeResolved(ReportContent content, QueryDefinition queryDefinition, ParameterPage paramPage,
                                       PRThread thread)
  {
    ClipboardPage resultsPage = null;
    boolean success = true;
    boolean isDistinctResultsFromStatsHit = false;
    long startTime = System.currentTimeMillis();

    try
    {
      if (content.getBasicInfo().isSubReport() || content.getBasicInfo().isSetQuery())
      {
        resultsPage = executeSubReport(content, paramPage, thread);
      }
      else
      {
        resultsPage = executeMainResolvedReport(content, queryDefinition, paramPage, thread);

        boolean fallback = content.getBasicInfo().isApproximationAllowed()
                           && resultsPage.getString("pxResultCount").compareTo("0") == 0;

        // The lambda below needs an effectively final reference, and resultsPage may be reassigned
        // by the fallback.
        final ClipboardPage finalResultsPage = resultsPage;
        // Slicing adjusts the total result count before any fallback; a fallback page comes from
        // executeMainReport and gets no such adjustment.
        content.getSlicingInfo().ifPresent(slicingInfo -> updateResults(slicingInfo, finalResultsPage));

        if (fallback)
        {
          oLog.warnForced(
                  "Approximate aggregates are not yet populated for this RD. Falling back to the original execution flow");
          ResolverUtils.revertMetaDataForAggregates(content);
          content.getBasicInfo().setFallbackFromAppxAggrgate(true);
          // The fallback rerun re-resolves the content through executeMainReport instead of
          // reusing the passed query definition.
          resultsPage = executeMainReport(content, paramPage, thread);

        }
      }
    }
    catch (DistinctsExecutionSuccess su)
    {
      isDistinctResultsFromStatsHit = true;
    }
    catch (ContentExecutionException ce)
    {
      success = false;
      throw ce;

    }
    catch (Exception ex)
    {
      success = false;
      oLog.error("Exception while executing resolved report content: " + ex);
    }
    finally
    {
      long endTime = System.currentTimeMillis();

      if (!isDistinctResultsFromStatsHit)
      {
        logStatistics(content, resultsPage, endTime - startTime, success, thread);
      }
    }

    return resultsPage;
  }

  /**
   * Adds the offset within the page to the total count when a total was requested; for example a
   * total of 40 with from 25 and size 10 becomes 40 + 5 = 45.
   */
  private void updateResults(SlicingInfo slicingInfo, ClipboardPage resultsPage)
  {
    if (resultsPage.getBoolean("pyReturnTotalResultCount"))
    {
      resultsPage.putString("pxTotalResultCount",
                            String.valueOf(
                                    resultsPage.getInteger("pxTotalResultCount") + slicingInfo.getFrom() % slicingInfo.getSize()));
    }
  }

  /**
   * Execute main report using an already resolved query definition.
   */
  private ClipboardPage executeMainResolvedReport(ReportContent content, QueryDefinition queryDefinition,
                                                  ParameterPage paramPage, PRThread thread)
  {
    ClipboardPage resultsPage = getResultsPage(content, thread);
    // The count content is taken from a clone, so changes made while building it do not reach the
    // caller's query definition.
    QueryDefinition clonedQueryDefinition = queryDefinition.clone(thread);
    ReportQueryDefinition reportQueryDefinition = (ReportQueryDefinition) clonedQueryDefinition;
    ReportContent reportCountContent = reportQueryDefinition.getLegacyStructure(ReportContent.class);
    // Count content is only produced for non-summary Couchbase content that asks for a total
    // count; otherwise it is null and no count SQL is stored.
    ReportContent countContent = getCountContent(reportCountContent, paramPage, resultsPage, thread);

    setPagingInfoInResultsPage(content, resultsPage);
    // No resolve or validation step is run here, because the content is assumed to be resolved
    // already.
    return executeResolvedReport(content, thread, resultsPage, countContent);
  }

  private ClipboardPage executeResolvedReport(ReportContent content, PRThread thread, ClipboardPage resultsPage,
                                              ReportContent countContent)
  {
    // Timeout and mappings are set before SQL generation so that they are on the page even when
    // generation fails.
    setQueryTimeoutInResultsPage(content, resultsPage);
    MAPPINGS_UPDATER.setMappingInResultsPage(resultsPage, content);

    String sql = generateQuery(content, resultsPage, thread);
    // A null SQL string ends the run, leaving the page with only the paging, timeout and mapping
    // values set so far.
    if (sql == null)
    {
      return resultsPage;
    }

    if (countContent != null)
    {
      // The count SQL is generated and stored in pxCountSQL but not executed here.
      String countQuery = generateQuery(countContent, resultsPage, thread);
      resultsPage.putString("pxCountSQL", countQuery);
    }

    // In query-only and bind-variable modes the SQL text is returned in pxSQL instead of being
    // run.
    if (content.getBasicInfo().isQueryOnlyMode() || content.getBasicInfo().isQueryWithBindVariablesMode())
    {
      resultsPage.putString("pxSQL", sql);
    }
    else
    {
      executeQuery(sql, content, resultsPage, thread);
    }

    // Prepared values are written after execution in every mode, so a query-only caller also
    // receives the bind values.
    MAPPINGS_UPDATER.setPreparedValuesInResultsPage(resultsPage, content);
    return resultsPage;
  }

  /**
   * Execute main report
   */
  public ClipboardPage executeMainReport(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    // Creates the page that every later step writes to.
    ClipboardPage resultsPage = getResultsPage(content, thread);

    // The count content must be built before the main content is resolved; for Couchbase it is a
    // copy of the passed content.
    ReportContent countContent = getCountContent(content, paramPage, resultsPage, thread);

    setPagingInfoInResultsPage(content, resultsPage);

    // A failed resolve returns the page as it stands, without validation or SQL generation.
    if (!resolve(content, resultsPage, paramPage, thread))
    {
      return resultsPage;
    }

    // Perform validations to ensure that the query is able execute. Add the validation issues into resultsPage
    DatabaseType type = content.getBasicInfo().getDatabaseType();
    final Validator validator = ValidatorFactory.getInstance(type);
    boolean validationResult = validator.validate(content);
    // Validation issues become page messages and stop execution; no SQL is generated for invalid
    // content.
    if (!validationResult && (resultsPage != null))
    {
      for (String message : validator.getIssues())
      {
        resultsPage.addMessage(message);
      }
      return resultsPage;
    }

    // The count content from above, if any, is passed through so that its SQL lands in pxCountSQL.
    return executeResolvedReport(content, thread, resultsPage, countContent);
  }

  /**
   * Builds a separate content that counts rows for non-summary Couchbase reports asking for a
   * total; returns null in every other case or when resolving the count content fails.
   */
  private ReportContent getCountContent(ReportContent content, ParameterPage paramPage, ClipboardPage resultsPage, PRThread thread)
  {
    ClassInformationService classInformationService = new ClassInformationService();
    // Class information is updated on the passed content before it is copied, so the copy carries
    // it.
    classInformationService.updateClassInformation(content, thread);

    // For non summary Couchbase content, a count aggregate is used to get the total result count.
    // For summary content, the total result count gives the group by rows count.

    if (!content.getBasicInfo().isSummary() && content.getBasicInfo().getDatabaseType() == DatabaseType.COUCHBASE)
    {
      PagingInfo pagingInfo = content.getPagingInfo();

      if (pagingInfo.isReturnTotalCount())
      {
        // A copy of the content, so clearing its list fields leaves the main report's columns
        // intact.
        ReportContent countContent = new ReportContent(content);
        countContent.getListFields().clear();
        // A single COUNT aggregate over "*" named "count" replaces the list columns, so the query
        // yields one row holding the total.
        AggregateField fieldP = new AggregateField("*", "count", AggregateType.COUNT);
        countContent.getAggregateFields().add(fieldP);
        // Paging is disabled and the content marked as summary, so the count covers all rows and
        // is computed as an aggregate.
        countContent.getPagingInfo().setEnabled(false);
        countContent.getBasicInfo().setSummary(true);

        if (resolve(countContent, resultsPage, paramPage, thread))
        {
          return countContent;
        }
      }
    }
    return null;
  }

  /**
   * Resolve and validate a subreport.
   * Unlike executeMainReport, no paging info is set and no count SQL is produced.
   */
  public ClipboardPage executeSubReport(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    // The page starts as null and nothing here assigns it, so this method returns null and the
    // issue loop below runs only for a non-null page.
    ClipboardPage resultsPage = null;

    resolve(content, resultsPage, paramPage, thread);

    // Perform validations to ensure that the query is able execute. Add the validation issues into resultsPage
    DatabaseType type = content.getBasicInfo().getDatabaseType();
    final Validator validator = ValidatorFactory.getInstance(type);
    boolean validationResult = validator.validate(content);
    if (!validationResult && (resultsPage != null))
    {
      for (String message : validator.getIssues())
      {
        resultsPage.addMessage(message);
      }
    }

    return resultsPage;
  }

  /**
   * Slicing takes precedence over paging; for example from 25 and size 10 gives pyPageIndex 3,
   * pyPageSize 10 and pyStartIndex 6, the 1-based position within the page.
   */
  private void setPagingInfoInResultsPage(ReportContent content, ClipboardPage resultsPage)
  {
    PagingInfo pagingInfo = content.getPagingInfo();
    Optional<SlicingInfo> slicingInfoOptional = content.getSlicingInfo();

    if (slicingInfoOptional.isPresent())
    {
      SlicingInfo slicingInfo = slicingInfoOptional.get();
      resultsPage.putString("pyPageIndex",
                            String.valueOf(slicingInfo.getFrom() / slicingInfo.getSize() + 1));
      resultsPage.putString("pyPageSize", String.valueOf(slicingInfo.getSize()));
      // A start index is only written when from is not a multiple of the size; from 20 and size 10
      // sets none.
      if (slicingInfo.getFrom() % slicingInfo.getSize() != 0)
      {
        resultsPage.putString("pyStartIndex",
                              String.valueOf(slicingInfo.getFrom() % slicingInfo.getSize() + 1));
      }
      // With slicing, a total count is requested only when the content has no aggregate fields.
      resultsPage.putString("pyReturnTotalResultCount",
                            String.valueOf(content.getAggregateFields().isEmpty()));
    }
    else
    {
      if (pagingInfo.isEnabled())
      {
        resultsPage.putString("pyPageIndex", String.valueOf(pagingInfo.getIndex()));
        resultsPage.putString("pyPageSize", String.valueOf(pagingInfo.getSize()));
        resultsPage.putString("pyReturnTotalResultCount",
                              String.valueOf(pagingInfo.isReturnTotalCount()));
      }
      else
      {
        // Without paging, the start index and row count come from the basic info and any
        // total-count flag is removed from the page.
        setNonPagedInfo(resultsPage, content.getBasicInfo().getStartIndex(), content.getBasicInfo().getRowCount());
        resultsPage.getProperty("pyReturnTotalResultCount").removeFromClipboard();
      }
    }
  }

  /**
   * Removes the page index and size so that stale paging values do not apply to a non-paged run.
   */
  private void setNonPagedInfo(ClipboardPage resultsPage, long startIndex, long resultsCount)
  {
    resultsPage.putString("pyStartIndex", String.valueOf(startIndex));
    resultsPage.putString("pyRowCount", String.valueOf(resultsCount));
    resultsPage.getProperty("pyPageIndex").removeFromClipboard();
    resultsPage.getProperty("pyPageSize").removeFromClipboard();
  }

  private void setQueryTimeoutInResultsPage(ReportContent content, ClipboardPage resultsPage)
  {
    // The interval is stored as text from the basic info.
    resultsPage.putString("pyQueryTimeoutInterval",
                          String.valueOf(content.getBasicInfo().getQueryTimeoutInterval()));
  }

  /**
   * For a main report, finds each sub-report page listed on the content by its prefix and removes
   * it from the clipboard.
   */
  private void removeTemporaryPages(ReportContent content, PRThread thread)
  {
    // Remove pages for sub-reports
    if (!content.getBasicInfo().isSubReport())
    {
      Queue<ReportContent> pageQ = new LinkedList<ReportContent>();
      pageQ.add(content);
      while (!pageQ.isEmpty())
      {
        ReportContent currContent = pageQ.remove();

        for (SubReport sr : currContent.getSubreports())
        {
          ClipboardPage pageToRemove = thread.getPublicAPI().findPage(sr.getPrefix());
          if (pageToRemove != null)
          {
            pageToRemove.removeFromClipboard();
            pageToRemove = null;
          }
        }
      }
    }
  }

  private void logStatistics(ReportContent content, ClipboardPage resultsPage, long executionTime, boolean success,
                             PRThread thread)
  {
    // Alert logging is independent of report statistics and runs even when statistics are
    // disabled.
    if (!DistinctValueUtils.skipRoutingToIndexTable(content, thread) && oLog.isAlertEnabled())
      DistinctValueUtils.logAlert(content, resultsPage, executionTime);

    // Nothing further is recorded unless report statistics are enabled on the requestor's API.
    if (!((PegaAPI) thread.getPublicAPI()).getReportStats().isEnabledReportStats())
    {
      return;
    }

    ReportStatistics stats = content.getReportStatistics();

    // Only main reports with a non-blank instance key get a statistics page.
    if (!content.getBasicInfo().isSubReport() && !content.getBasicInfo().isSetQuery()
        && !StringUtils.isBlank(stats.getInsKey()))
    {

      // Each run is recorded as one execution, with the node, operator and session taken from the
      // process and requestor pages.
      ClipboardPage page = thread.createPage("Log-ReportStatistics", "");

      page.putString("pxObjClass", "Log-ReportStatistics");

      page.putString("pxReportInsKey", stats.getInsKey());
      page.putString("pxModeOfExecution", stats.getModeOfExecution());
      page.putString("pyClassName", stats.getClassName());
      page.putString("pyStreamName", stats.getStreamName());
      page.putString("pxCreateSystemID",
                     thread.getPublicAPI().findPage("pxProcess").getString("pxSystemNodeID"));

      page.putString("pxReportOperator",
                     thread.getRequestorPage().getString("pyUserIdentifier"));
      page.putString("pxSessionId",
                     thread.getRequestorPage().getString("pzRequestorId"));

      page.putString("pxExecutionTime", String.valueOf(executionTime));
      page.putString("pxReportExecutionCount", "1");

      page.putString("pyIsReportViewer", content.getBasicInfo().isReportViewerMode() + "");

      // Failed runs record one error and no row count, since the results page may be null or
      // incomplete.
      if (!success)
      {
        page.putString("pxErrorCount", "1");
      }
      else
      {
        page.putString("pxErrorCount", "0");
        page.putString("pxRowsRetrieved", resultsPage.getString(".pxResultCount"));
      }

      ((PegaAPI) thread.getPublicAPI()).getReportStats().addReportStats(page);
    }
  }

  /**
   * Logs the content as JSON and adopts it into a debug page of class Embed-ReportContent; an
   * adopt failure is only logged.
   */
  private void printDebugInfo(ReportContent content, PRThread thread)
  {
    if (!content.getBasicInfo().isSubReport())
    {
      String json = ReportContentJSONConverter.from(content);
      oLog.infoForced("[R2D2] JSON: " + json);

      ClipboardPage newPage = thread.createPage("Embed-ReportContent", "DebugPage");
      try
      {
        newPage.adoptJSONObject(json);
      }
      catch (final InvalidStreamError ex)
      {
        oLog.error("Exception while adopting [R2D2] JSON:" + ex);
      }
    }
  }
}
