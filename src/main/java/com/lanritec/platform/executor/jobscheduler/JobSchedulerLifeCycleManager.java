/*
 * Contract for registering, re-validating and cancelling job schedulers by pyPurpose, plus
 * starting, stopping and ad hoc scheduling of jobs; startJob returns a boolean.
 */
package com.lanritec.platform.executor.jobscheduler;

public abstract interface JobSchedulerLifeCycleManager
{
  public abstract void registerJobSchedulers();
  
  public abstract void registerJobScheduler(String pyPurpose);
  
  public abstract void validateAndReRegisterAllJobSchedulers();
  
  public abstract void cancelJobScheduler(String pyPurpose);
  
  public abstract void stopJob(String jobName);
  
  public abstract void scheduleAdhocJob(String pyPurpose);
  
  public abstract boolean startJob(String aJobName);
}
