/*
 * Immutable pair of an event type and the runtime info of the job it concerns; this is what job
 * scheduler event listeners receive.
 */
package com.lanritec.platform.executor.jobscheduler.eventservice;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

public class JobSchedulerEvent
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Both fields are final and set once in the constructor; null is accepted and returned as is.
   */
  private final JobSchedulerEventType mType;
  private final JobRunTime mJob;
  
  public JobSchedulerEvent(JobSchedulerEventType type, JobRunTime jobInfo)
  {
    this.mType = type;
    this.mJob = jobInfo;
  }
  
  public JobSchedulerEventType getType()
  {
    return this.mType;
  }
  
  public JobRunTime getJobRuntimeInfo()
  {
    return this.mJob;
  }
}
