/*
 * Emits queue processor alerts by handing a logger, an optional throwable and message arguments to
 * AlertType constants. Registration failures pass their message, dataflow failures pass the queue
 * processor name, and stream node failures pass neither a throwable nor arguments.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

class QueueProcessorAlertLogger {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static LogHelper oLog = new LogHelper("QueueProcessorAlert");
  
  QueueProcessorAlertLogger() {}
  
  /**
   * Replaces the static logger, so the substitute applies to every instance, not just this one.
   */
  @VisibleForTesting
  QueueProcessorAlertLogger(LogHelper oLogForTesting) {
    oLog = oLogForTesting;
  }
  
  void logRegistrationFailureAlert(String message, Throwable ex) {
    AlertType.QP_REGISTRATION_FAILURE.logAlert(oLog, ex, new String[] {message});
  }
  
  void logStreamNodeFailureAlert() {
    AlertType.QP_STREAM_NODE_FAILURE.logAlert(oLog, null, new String[0]);
  }
  
  void logDataFlowRunFailureAlert(String qpName, Throwable ex) {
    AlertType.QP_DATAFLOW_FAILURE.logAlert(oLog, ex, new String[] {qpName});
  }

}
