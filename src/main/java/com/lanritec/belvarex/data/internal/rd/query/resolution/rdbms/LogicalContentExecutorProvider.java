package com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Provides the executor to be used for RDBMS report content.
 *
 */
public interface LogicalContentExecutorProvider
  {
  /**
   * @param reportQuery The query definition.
   * @return the executor
   */
  LogicalContentExecutor<ReportContent, ClipboardPage> getLogicalExecutor(
      ReportQueryDefinition reportQuery);
  }
