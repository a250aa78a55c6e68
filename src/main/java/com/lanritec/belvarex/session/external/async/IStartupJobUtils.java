/*
 * Counter of running startup jobs, raised and lowered by separate calls and read with
 * getRunningStartupJobs.
 */
package com.lanritec.belvarex.session.external.async;

public abstract interface IStartupJobUtils
{
  public abstract void incrementStartupJobsCount();

  public abstract void decrementStartupJobsCount();

  public abstract int getRunningStartupJobs();
}
