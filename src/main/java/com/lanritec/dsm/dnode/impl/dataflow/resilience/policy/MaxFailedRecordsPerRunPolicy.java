/*
 * Fails a run once the error count stored for it goes above a fixed threshold. Each checkRun call
 * reads the count again from the runtime data persistence, so the decision follows whatever has
 * been counted up to that moment.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy;

import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class MaxFailedRecordsPerRunPolicy implements FailPolicy {

  private final DataFlowRunPersistenceManager persistenceManager;
  private final int errorThresholdPerRun;

  MaxFailedRecordsPerRunPolicy(DataFlowRunPersistenceManager persistenceManager, int errorThresholdPerRun) {
    this.persistenceManager = persistenceManager;
    this.errorThresholdPerRun = errorThresholdPerRun;
  }

  @Override
  public FailPolicyResult checkRun(PublicAPI tools, String runId) {
    long errors = persistenceManager.getRuntimeDataPersistence().getErrorCountForRun(tools, runId);
    // The comparison is strict: with a threshold of 5, a count of 5 does not fail the run and a
    // count of 6 does.
    if (errors > errorThresholdPerRun) {
      return new FailPolicyResult(new ErrorThresholdReachedException(errorThresholdPerRun));
    }
    return FailPolicyResult.DO_NOT_FAIL;
  }

  private static class ErrorThresholdReachedException extends Exception {
    public ErrorThresholdReachedException(int errorThresholdPerRun) {
      super("The run failed, because it exceeds the maximum number of failed record, which is currently set to " + errorThresholdPerRun);
      // An empty stack trace leaves only the message, which carries the threshold, as the failure
      // reason.
      this.setStackTrace(new StackTraceElement[0]);
    }
  }
}
