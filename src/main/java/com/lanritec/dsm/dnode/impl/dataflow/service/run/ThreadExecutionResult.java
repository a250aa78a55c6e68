/*
 * Holds one data flow thread's outcome (run id, instance name, run type and execution result),
 * which never changes after creation. It adds a mutable counter of failed finalization attempts.
 * ThreadCompletionHandler increments that counter each time finalizing fails and reads it to
 * report the worst retry count.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.DataFlowExecutionResult;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadExecutionResult {

  private final String runId;
  private final String instanceName;
  private final RuntimeData.RunType runType;

  private final DataFlowExecutionResult dataFlowExecutionResult;

  /**
   * Atomic because handle and handleFailed may bump it from different threads. It starts at 0 and
   * only increases.
   */
  private final AtomicInteger attempts;

  private ThreadExecutionResult(
      String runId,
      String instanceName,
      RuntimeData.RunType runType,
      DataFlowExecutionResult dataFlowExecutionResult) {

    this.runId = runId;
    this.instanceName = instanceName;
    this.runType = runType;
    this.dataFlowExecutionResult = dataFlowExecutionResult;

    this.attempts = new AtomicInteger(0);
  }

  /**
   * Every instance starts with zero attempts. There is no equals override, so two instances with
   * identical fields stay distinct in a list.
   */
  public static ThreadExecutionResult from(
      String runId,
      String instanceName,
      RuntimeData.RunType runType,
      DataFlowExecutionResult dataFlowExecutionResult) {

    return new ThreadExecutionResult(runId, instanceName, runType, dataFlowExecutionResult);
  }

  public String getRunId() {
    return runId;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public RuntimeData.RunType getRunType() {
    return runType;
  }

  public DataFlowExecutionResult getDataFlowExecutionResult() {
    return dataFlowExecutionResult;
  }

  /**
   * Called only after a finalization attempt throws. A value of n means n failed tries so far.
   */
  public void attemptFailed() {
    attempts.incrementAndGet();
  }

  public int getAttempts() {
    return attempts.get();
  }

  /**
   * Leaves out instance name, run type and attempt count, so log lines show only the run id and
   * outcome.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("runId", runId)
        .add("dataFlowExecutionResult", dataFlowExecutionResult)
        .toString();
  }
}
