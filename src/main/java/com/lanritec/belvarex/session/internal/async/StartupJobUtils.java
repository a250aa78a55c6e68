package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupJobUtils;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Keeps count of the startup jobs (agents and job schedulers).
 */
public class StartupJobUtils implements IStartupJobUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(StartupJobUtils.class);

  /**
   * A count of the number of job schedulers and agents that are currently running.
   */
  private AtomicInteger startupJobs = new AtomicInteger();

  // Eagerly created singleton instance
  private static final IStartupJobUtils gInstance = new StartupJobUtils();

  private StartupJobUtils()
  {
  }

  /**
   * Accessor for static instance.
   *
   * @return instance
   */
  public static final IStartupJobUtils getInstance()
  {
    return gInstance;
  }
  
  @Override
  public void incrementStartupJobsCount()
  {
    // incrementAndGet makes the read and the update one atomic step, so concurrent jobs each see a
    // distinct count.
    int count = startupJobs.incrementAndGet();
    oLog.debug("Startup jobs (agents and jobschedulers) scheduled are "+count);
  }
  
  @Override
  public void decrementStartupJobsCount()
  {
    // A decrement without a matching increment drives the count below zero; it is logged, not
    // clamped, so later increments start from the negative value.
    int count = startupJobs.decrementAndGet();

    oLog.debug("Startup jobs (agents and jobschedulers) still running are "+count);
    
    // The first test is redundant: any count below zero is already nonzero.
    if (count != 0 && count < 0 )
    {
        oLog.error("Attempting to decrement the Startup Job (agents and jobschedulers) Count while it's already reached zero.");
    }    
  }
  
  @Override
  public int getRunningStartupJobs()
  {
    return startupJobs.get();
  }
}
