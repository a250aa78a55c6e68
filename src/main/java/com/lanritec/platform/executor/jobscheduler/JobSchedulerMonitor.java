/*
 * Functional contract to check job schedulers, failing with a monitoring exception.
 */
package com.lanritec.platform.executor.jobscheduler;

@FunctionalInterface
public interface JobSchedulerMonitor
{
  public abstract void monitorJobSchedulers()
    throws JobSchedulerMonitoringException;
}
