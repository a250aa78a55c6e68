/*
 * Error handler that marks every error record for saving and logs each one, with its source
 * record's XML when present. It fails the run with a QueueProcessorRuntimeException that wraps the
 * first record carrying an exception, and records after that one are not logged. flush does
 * nothing.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandlerResult;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public class RequeueErrorHandler implements ErrorHandler{

  private static final LogHelper LOGGER = new LogHelper("QueueProcessorErrorHandler");

  @Override
  public ErrorHandlerResult handle(PublicAPI tools, List<ErrorRecord> errors, String runId) {

    // All errors are added for saving before the loop, so they are kept even when the loop returns
    // early.
    ErrorHandlerResult.ErrorHandlerResultBuilder builder = ErrorHandlerResult.builder()
        .addErrorsToSave(errors);


    for (ErrorRecord error: errors) {
      LOGGER.error("Handling Error Record : " + error);
      if (error.getSourceRecord().isPresent()) {
        LOGGER.error("Error record of queue processor for run id: " + runId + " ,is " + error.getSourceRecord().get().getXML());
      }
      //If QP message processor throws an exception we will mark processor as failed and let QP scheduler know of the exception.
      if (error.getError() != null) {
        return builder.failWithException(new QueueProcessorRuntimeException("Unexpected exception while executing QP: ", error.getError())).build();
      }
    }

    return builder.build();
  }

  @Override
  public void flush(PublicAPI tools, String runId) {

  }
}
