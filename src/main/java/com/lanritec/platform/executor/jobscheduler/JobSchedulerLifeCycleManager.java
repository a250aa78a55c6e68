package com.lanritec.platform.executor.jobscheduler;

/**
 * Registers, re-registers, cancels, starts and stops job schedulers, each identified by name.
 */
public abstract interface JobSchedulerLifeCycleManager
{
  public abstract void registerJobSchedulers();
  
  public abstract void registerJobScheduler(String paramString);
  
  public abstract void validateAndReRegisterAllJobSchedulers();
  
  public abstract void cancelJobScheduler(String paramString);
  
  public abstract void stopJob(String paramString);
  
  public abstract void scheduleAdhocJob(String paramString);
  
  public abstract boolean startJob(String paramString);
}
