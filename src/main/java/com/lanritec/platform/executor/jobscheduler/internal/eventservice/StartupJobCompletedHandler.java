/*
 * Decrements the startup job count kept by the shared IStartupJobUtils for every job scheduler
 * event it receives, ignoring the event's contents; StartupJobStartHandler increments the same
 * count.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupJobUtils;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;

public class StartupJobCompletedHandler
  extends StartupJobHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public StartupJobCompletedHandler(IStartupJobUtils startupUtils)
  {
    super(startupUtils);
  }

  @Override
  public void process(JobSchedulerEvent notification)
  {
    this.mStartupUtils.decrementStartupJobsCount();
  }
}
