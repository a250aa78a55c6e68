/*
 * Checked exception for failures while a listener processes a job scheduler event, with
 * message-only and message-plus-cause constructors.
 */
package com.lanritec.platform.executor.jobscheduler.eventservice;

import com.lanritec.belvarex.priv.ModuleVersion;

public class JobSchedulerEventProcessingException
  extends Exception
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;
  
  public JobSchedulerEventProcessingException(String message)
  {
    super(message);
  }
  
  /**
   * Keeps the underlying failure as the cause, so its stack trace stays attached.
   */
  public JobSchedulerEventProcessingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
