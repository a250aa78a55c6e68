/*
 * Runs the parts of a report that combines several queries with a set operation. When both the
 * set-operation text and the set-query list are non-empty, each set query is executed through the
 * inherited sub-report path, and then the main report's own part is executed through an SQL report
 * executor. Messages on any part either abandon the union, refreshing the main report through
 * ResolverUtils, or, for a metadata union, are raised as a validation error.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Resolve. Portion of the report definition engine to resolve the report
 * dependencies such as Dynamic union optimization etc..
 *
 */
public class SetQueryResolver extends SubReportResolver
{
  private static final String VERSION = ModuleVersion.register("$Id: SetQueryResolver.java 192536 2016-05-12 11:49:12Z jdoe $");

  final static LogHelper oLog = new LogHelper(SetQueryResolver.class);

  /**
   * Resolve.
   *
   * @param content the content
   * @param paramPage the param page
   * @param thread the thread
   */
  @Override
  public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    if (content.getSetOperationInfo().isEmpty() || content.getSetQueries().isEmpty())
    {
      return;
    }

    boolean fallback = false;
    for (SubReport sr : content.getSetQueries())
    {
      this.processSetReports(sr, content, paramPage, thread);
      // Each set query must already have its content set, since getContent() is dereferenced here
      // right after execution.
      if (sr.getContent().hasMessages())
      {
        // Only a metadata union stops on errors; any other union drops back to the plain report on
        // the first failing set query and logs a forced warning.
        if (!content.getBasicInfo().isMetadataUnion())
        {
          fallback = true;
          oLog.warnForced("Union not applied because " + sr.getContent().getMessages().toString());
          break;
        }
        else
        {
          ValidationUtils.throwException(sr.getContent().getMessages().get(0), content);
        }
      }
    }

    if (fallback)
    {
      ResolverUtils.updateMainReportContent(content, false, thread, paramPage, false);
    }
    else
    {
      this.processMainReport(content, paramPage, thread);
    }
  }

  private void processSetReports(SubReport sr, ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    this.executeSubReport(sr, content, paramPage, thread);
  }

  private void processMainReport(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    // The ReportContent built from content is marked as a set query and given no set queries or
    // set operation, so executing it yields only the main report's part of the union.
    ReportContent mainReport = new ReportContent(content);
    mainReport.getBasicInfo().setSetQuery(true);
    mainReport.getBasicInfo().setUseImplemenationClass(false);
    mainReport.getSetQueries().clear();
    mainReport.setSetOperationInfo("");

    // The executor is chosen by whether prepared values have been replaced.
    if (!mainReport.getBasicInfo().isReplacePreparedValuesSet())
    {
      ReportSource.SQL.getReportExecutor().execute(mainReport, paramPage, thread);
    }
    else
    {
      ReportSource.SQL_PREPAREDVALS_REPLACED.getReportExecutor().execute(mainReport, paramPage, thread);
    }
    // A failing main part abandons the union in the same way as a failing set query.
    if (mainReport.hasMessages())
    {
      oLog.warnForced("Union not applied because " + mainReport.getMessages().toString());
      ResolverUtils.updateMainReportContent(content, false, thread, paramPage, false);
    }
  }

  /**
   * Gets the name of the resolver.
   *
   * @return name
   */
  @Override
  public String getName()
  {
    return "SetQuery";
  }
}
