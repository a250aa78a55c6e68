/*
 * Kinds of job scheduler event: a startup job starting or completing, and a job completing.
 */
package com.lanritec.platform.executor.jobscheduler.eventservice;

public enum JobSchedulerEventType
{
  STARTUP_JOB_STARTED,  STARTUP_JOB_COMPLETED,  JOB_COMPLETED;
}
