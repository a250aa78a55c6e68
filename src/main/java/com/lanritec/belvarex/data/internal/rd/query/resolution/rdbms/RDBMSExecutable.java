/*
 * Turns a logical executor call into a deferred task. The constructor stores the executor, report
 * content, query definition, parameters and thread, and call passes those four data values to
 * executeResolved unchanged. Only references are kept, so changes made to the report content after
 * construction, such as slicing by the owning resolved query, are seen when call runs.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.concurrent.Callable;

/**
 * A wrapper to adapt the logical executor into a {@link Callable}.
 *
 */
class RDBMSExecutable implements
    Callable<ClipboardPage>
  {
  private static final String VERSION = ModuleVersion.register(
      "$Id:$");
  private final ReportContent reportContent;
  private final QueryDefinition queryDefinition;
  private final LogicalContentExecutor<ReportContent, ClipboardPage> logicalExecutor;
  private final ParameterPage parameters;
  private final PRThread thread;

  RDBMSExecutable(
      final LogicalContentExecutor<ReportContent, ClipboardPage> logicalExecutor,
      final ReportContent reportContent,
      final QueryDefinition queryDefinition,
      final ParameterPage parameters,
      final PRThread thread)
    {
    this.logicalExecutor = logicalExecutor;
    this.reportContent = reportContent;
    this.queryDefinition = queryDefinition;
    this.parameters = parameters;
    this.thread = thread;
    }


  @Override
  public ClipboardPage call()
    {
    // Each call runs the query again, since no result is cached. call declares no checked
    // exception, so only unchecked failures from the executor pass through.
    return this.logicalExecutor.executeResolved(
        this.reportContent,
        this.queryDefinition, this.parameters, this.thread);
    }
  }
