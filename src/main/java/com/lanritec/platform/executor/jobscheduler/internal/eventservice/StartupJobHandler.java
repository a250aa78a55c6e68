/*
 * Base for job scheduler event listeners that adjust the startup job count: it stores the
 * IStartupJobUtils passed at construction in a protected field, and each subclass's process
 * decides how an event changes that count.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupJobUtils;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;

/**
 * Handler for all the startup job wait related processing.
 */
public abstract class StartupJobHandler
  implements JobSchedulerEventListener
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Used directly by subclasses; null is not checked here.
   */
  protected IStartupJobUtils mStartupUtils;

  public StartupJobHandler(IStartupJobUtils startupUtils)
  {
    this.mStartupUtils = startupUtils;
  }

  @Override
  public abstract void process(JobSchedulerEvent notification);
}
