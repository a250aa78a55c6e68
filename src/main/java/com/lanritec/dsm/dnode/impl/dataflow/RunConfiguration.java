/*
 * Exposes what a data flow run needs from its configuration: the run id used to match contexts and
 * the error handler for an execution.
 */
package com.lanritec.dsm.dnode.impl.dataflow;

import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface RunConfiguration {

  @Deprecated
  ClipboardPage getPage();

  /**
   * Returns runID.
   */
  String getRunId();


  /**
   * Error handler used by this execution.
   */
  ErrorHandler getErrorHandler(PublicAPI tools);
}
