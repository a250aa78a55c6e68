package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Builder for JobRunTimeInfo instances.
 */
public class JobRuntimeInfoBuilder implements Serializable
{

  /**
   * Registers this file's version string with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * Fixed serial version, so a serialized builder can only be read back while the field layout
   * stays compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Jobs Class Id
   */
  private String job;
  /**
   * Cancelled flag for job
   */
  private boolean cancelled;

  /**
   * Flag to indicate whether the job has thrown an exception during execution
   */
  private boolean inErroneousState;

  /**
   * The exception thrown by the last run
   */
  private Throwable lastRunException;

  /**
   * The date time of the last run of the job
   */
  private Calendar lastRunStart;

  /**
   * The date time on which the last run of a job finished
   */
  private Calendar lastRunEnd;

  /**
   * The start date time of the current run
   */
  private Calendar currentRunStart;

  /**
   * Status of the job
   */
  private JobStatus status;

  /**
   * Job requestor's ID for tracing job failure or successes.
   */
  private String batchrequestorIdForTracing;

  /**
   * determine the tracing for the next job.
   */
  private boolean isTraceNow;
  /**
   *is this job currently running, or in a paused state.
   */
  private boolean isJobRunning;
  /**
   * The date time of next run of job
   */
  private Calendar nextRunStart;

  /**
   * Sets the job id; every setter below returns this, so calls can be chained in any order, and a
   * setter never called leaves null or false.
   */
  public JobRuntimeInfoBuilder jobName( final String aJob )
  {
    this.job = aJob;
    return this;
  }

  public JobRuntimeInfoBuilder setCancelled( final boolean aCancelled )
  {
    this.cancelled = aCancelled;
    return this;
  }

  public JobRuntimeInfoBuilder setInErroneousState( final boolean aInErroneousState )
  {
    this.inErroneousState = aInErroneousState;
    return this;
  }

  /**
   * Stores the Throwable itself, not just its stack trace, despite the method name.
   */
  public JobRuntimeInfoBuilder exceptionTrace( final Throwable aLastRunException )
  {
    this.lastRunException = aLastRunException;
    return this;
  }

  public JobRuntimeInfoBuilder lastRunStart( final Calendar aLastRunStart )
  {
    this.lastRunStart = aLastRunStart;
    return this;
  }

  public JobRuntimeInfoBuilder lastRunEnd( final Calendar aLastRunEnd )
  {
    this.lastRunEnd = aLastRunEnd;
    return this;
  }

  public JobRuntimeInfoBuilder setCurrentRunStart( final Calendar aCurrentRunStart )
  {
    this.currentRunStart = aCurrentRunStart;
    return this;
  }

  public JobRuntimeInfoBuilder status( final JobStatus aStatus )
  {
    this.status = aStatus;
    return this;
  }

  public JobRuntimeInfoBuilder batchRequestorIdForTracing( final String aBatchrequestorIdForTracing )
  {
    this.batchrequestorIdForTracing = aBatchrequestorIdForTracing;
    return this;
  }

  public JobRuntimeInfoBuilder isTraceNow( final boolean aIsTraceNow )
  {
    this.isTraceNow = aIsTraceNow;
    return this;
  }

  public JobRuntimeInfoBuilder isJobRunning( final boolean aIsJobRunning )
  {
    this.isJobRunning = aIsJobRunning;
    return this;
  }

  /**
   * Only set when the job is rescheduled; otherwise the snapshot carries null as the next run
   * start.
   */
  public JobRuntimeInfoBuilder nextRunStart( final Calendar aNextRunStart )
  {
    this.nextRunStart = aNextRunStart;
    return this;
  }

  /**
   * Each call builds a new snapshot from the current field values, so one builder can be changed
   * and built again; the Calendars and the Throwable are handed over by reference, not copied.
   */
  public JobRunTime build()
  {
    return new JobRuntimeInfoImpl( job, cancelled, inErroneousState, lastRunException, lastRunStart, lastRunEnd, currentRunStart, status, batchrequestorIdForTracing, isTraceNow, isJobRunning, nextRunStart );
  }
}
