/*
 * Default error handler that marks every incoming error both to be saved and to be counted. It
 * keeps no state, so its flush has nothing to do.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.run;

import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandlerResult;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public class DefaultDataFlowRunErrorHandler implements ErrorHandler {

  @Override
  public ErrorHandlerResult handle(PublicAPI tools, List<ErrorRecord> errors, String runId) {
    // Both lists get the same errors, so each error adds to the run's count as well as being
    // stored.
    return ErrorHandlerResult.builder()
        .addErrorsToSave(errors)
        .addErrorsToCount(errors)
        .build();
  }

  @Override
  public void flush(PublicAPI tools, String runId) {
  }
}
