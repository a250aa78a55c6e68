/*
 * Callback that receives job scheduler events; a processing failure surfaces as a checked
 * exception.
 */
package com.lanritec.platform.executor.jobscheduler.eventservice;

public abstract interface JobSchedulerEventListener
{
  public static final String VERSION = "$Id:$";
  
  public abstract void process(JobSchedulerEvent event)
    throws JobSchedulerEventProcessingException;
}
