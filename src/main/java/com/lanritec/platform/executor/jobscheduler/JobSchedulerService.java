/*
 * Exposes the scheduler service and the job runtime details provider, the two collaborators this
 * service hands out.
 */
package com.lanritec.platform.executor.jobscheduler;

import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

public abstract interface JobSchedulerService
{
  public abstract SchedulerService getSchedulerService();
  
  public abstract JobRuntimeDetailsProvider getJobRuntimeDetailsProvider();
}
