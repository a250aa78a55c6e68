package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

import java.util.Calendar;
import java.util.Optional;

/**
 * Read-only snapshot of a job's runtime state; every field is final, but the Calendars it holds
 * can still be changed through the references the getters return.
 */
public class JobRuntimeInfoImpl implements JobRunTime
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * Jobs Class Id
   */
  private final String job;
  /**
   * Cancelled flag for job
   */
  private final boolean cancelled;

  /**
   * Flag to indicate whether the job has thrown an exception during execution
   */
  private final boolean inErroneousState;

  /**
   * The exception thrown by the last run
   */
  private final Throwable lastRunException;

  /**
   * The date time of the last run of the job
   */
  private final Calendar lastRunStart;

  /**
   * The date time on which the last run of a job finished
   */
  private final Calendar lastRunEnd;

  /**
   * The start date time of the current run
   */
  private final Calendar currentRunStart;

  /**
   * Status of the job
   */
  private final JobStatus status;

  /**
   * Job requestor's ID for tracing job failure or successes.
   */
  private final String batchrequestorIdForTracing;

  /**
   * determine the tracing for the next job.
   */
  private final boolean isTraceNow;
  /**
   *is this job currently running, or in a paused state.
   */
  private final boolean isJobRunning;
  /**
   * The date time of next run of job
   */
  private final Calendar nextRunStart;

  /**
   * Arguments are taken in the same order JobRuntimeInfoBuilder.build passes them; several share a
   * type, so reordering compiles but silently swaps values.
   */
  public JobRuntimeInfoImpl( final String ajob, final boolean aCancelled, final boolean aInErroneousState, final Throwable aLastRunException, final Calendar aLastRunStart, final Calendar aLastRunEnd, final Calendar aCurrentRunStart, final JobStatus aStatus, final String aBatchrequestorIdForTracing, final boolean aIsTraceNow, final boolean aIsJobRunning, final Calendar aNextRunStart )
  {
    this.job = ajob;
    this.cancelled = aCancelled;
    this.inErroneousState = aInErroneousState;
    this.lastRunException = aLastRunException;
    this.lastRunStart = aLastRunStart;
    this.lastRunEnd = aLastRunEnd;
    this.currentRunStart = aCurrentRunStart;
    this.status = aStatus;
    this.batchrequestorIdForTracing = aBatchrequestorIdForTracing;
    this.isTraceNow = aIsTraceNow;
    this.isJobRunning = aIsJobRunning;
    this.nextRunStart = aNextRunStart;

  }

  @Override
  public String getJobId()
  {
    return job;
  }

  @Override
  public Calendar getLastRunStart()
  {
    // Returns the field as is, null included; the check changes nothing.
    return lastRunStart != null ? lastRunStart : null;
  }

  @Override
  public Calendar getLastRunEnd()
  {
    return lastRunEnd != null ? lastRunEnd : null;
  }

  @Override
  public Calendar getCurrentRunStart()
  {
    return currentRunStart != null ? currentRunStart : null;
  }

  @Override
  public Throwable getLastRunException()
  {
    return lastRunException;
  }

  @Override
  public JobStatus getStatus()
  {
    return status;
  }

  /**
   * this is a read-only snapshot, cancel and run are not supported.
   */
  @Override public void cancel() { throw new UnsupportedOperationException(); }
  /**
   * Reports the cancelled flag recorded at build time; cancel() below never changes it.
   */
  @Override public boolean isCancelled() { return cancelled; }
  @Override public boolean isInErroneousState() { return inErroneousState; }
  /**
   * A snapshot cannot be run, so handing it to an executor fails when the task starts.
   */
  @Override public void run() { throw new UnsupportedOperationException(); }

  @Override
  public String getBatchRequestorIdForTracing()
  {
    return batchrequestorIdForTracing;
  }

  @Override
  public boolean isTraceNow()
  {
    return isTraceNow;
  }

  @Override
  public boolean isJobRunning()
  {
    return isJobRunning;
  }

  @Override
  public Calendar getNextRunStart()
  {
    return nextRunStart;
  }

  @Override
  public String toString() {
      // Calendars are printed through getTime() so the log shows a plain date rather than the full
      // Calendar dump; nextRunStart is printed with Calendar.toString.
      return "JobRuntimeInfoImpl{" + "job='" + job + '\'' + ", cancelled=" + cancelled + ", inErroneousState=" + inErroneousState + ", lastRunException=" + lastRunException + ", lastRunStart=" + Optional.ofNullable(lastRunStart).map(Calendar::getTime).orElse(null) + ", lastRunEnd=" + Optional.ofNullable(lastRunEnd).map(Calendar::getTime).orElse(null) + ", currentRunStart=" + Optional.ofNullable(currentRunStart).map(Calendar::getTime).orElse(null) + ", status=" + status + ", batchrequestorIdForTracing='" + batchrequestorIdForTracing + '\'' + ", isTraceNow=" + isTraceNow + ", isJobRunning=" + isJobRunning + ", nextRunStart=" + nextRunStart + '}';
  }

}
