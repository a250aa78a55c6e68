/*
 * Describes the outcome of executing a data flow on some partitions: a Status, a JobStatus, an
 * optional failure and the partitions involved. Instances come only from the static factories,
 * each of which pairs its Status with a fixed JobStatus, except finished, which takes the
 * JobStatus from the caller.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task.strategy;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;

public class DataFlowExecutionResult {

  public enum Status {SUCCESS, EXECUTION_FAILED, INIT_FAILED, CANNOT_EXECUTE, NO_EXECUTION}

  private final Status          status;
  private final JobStatus       completionStatus;
  private final Throwable       failure;
  private final Partition[]     partitions;

  /**
   * A null partition array becomes an empty one, so getPartitions never returns null; calling a
   * factory with no partitions already yields an empty varargs array.
   */
  private DataFlowExecutionResult(Status status, JobStatus completionStatus, Throwable failure, Partition... partitions) {
    this.status = status;
    this.completionStatus = completionStatus;
    this.failure = failure;
    this.partitions =  partitions == null ? new Partition[0] : partitions;
  }

  /**
   * NO_EXECUTION carries neither a completion status nor a failure, so both getters return null
   * for it.
   */
  public static DataFlowExecutionResult nothing() {
    return new DataFlowExecutionResult(Status.NO_EXECUTION, null, null);
  }

  public static DataFlowExecutionResult finished(JobStatus completionStatus, Partition... partitions) {
    return new DataFlowExecutionResult(Status.SUCCESS, completionStatus, null, partitions);
  }

  public static DataFlowExecutionResult executionFailure(Throwable failure, Partition... partitions) {
    return new DataFlowExecutionResult(Status.EXECUTION_FAILED, JobStatus.FAILED, failure, partitions);
  }

  public static DataFlowExecutionResult initializationFailure(Throwable failure, Partition... partitions) {
    return new DataFlowExecutionResult(Status.INIT_FAILED, JobStatus.FAILED, failure, partitions);
  }

  /**
   * CANNOT_EXECUTE reports JobStatus.NEW for the given partitions rather than a failure.
   */
  public static DataFlowExecutionResult unassign(Partition... partitions) {
    return new DataFlowExecutionResult(Status.CANNOT_EXECUTE, JobStatus.NEW, null, partitions);
  }

  public Status getStatus() {
    return status;
  }

  public Partition[] getPartitions() {
    return partitions;
  }

  public JobStatus getCompletionStatus(){
      return completionStatus;
  }

  public Throwable getFailure() {
    return failure;
  }

  /**
   * omitNullValues drops completionStatus for a result from nothing(); the failure is not part of
   * the string.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("status", status)
                      .add("completionStatus", completionStatus)
                      .add("partitions", partitions)
                      .omitNullValues()
                      .toString();
  }
}
