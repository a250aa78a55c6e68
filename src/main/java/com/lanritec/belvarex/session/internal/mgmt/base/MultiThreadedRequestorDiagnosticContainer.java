/*
 * Each Java thread gets its own Counters from the ThreadLocal on first use, so the static methods
 * touch only the caller's counts and need no locking. The wait timer is made lazily by
 * startRequestorLockWaitTime or getRequestorLockWaitTime. It keeps its total across start and stop
 * pairs until clear drops the thread's Counters, and the next call then starts from zero.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.PerfTimer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRLockRegistryContainer;

/**
 * Lock statistics of a multi-threaded requestor's interaction, kept per Java thread: how often
 * the requestor's shared page lock was requested and released, how long the thread waited for
 * it, and how many engine locks the thread holds. MultiThreadHelper writes them once an
 * interaction ends and clears them. On when initialization/multithread/diagnostic is true.
 */
public class MultiThreadedRequestorDiagnosticContainer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Read once at class load; the methods here never check it, so callers decide whether to record.
   */
  public static final boolean mEnableMTDiagnostic = PREngineProvider.getExec().getSettings()
      .getAsBoolean("initialization/multithread/diagnostic", false);

  private static final class Counters
  {
    int mRequested;
    int mReleased;
    PerfTimer mWaitTime;
  }

  private static final ThreadLocal<Counters> mCounters = new ThreadLocal<Counters>()
  {
    @Override
    protected Counters initialValue()
    {
      return new Counters();
    }
  };

  public static void incrementRequestorLockRequestedCount()
  {
    mCounters.get().mRequested++;
  }

  public static void incrementRequestorLockReleasedCount()
  {
    mCounters.get().mReleased++;
  }

  public static int getRequestorLockRequestedCount()
  {
    return mCounters.get().mRequested;
  }

  public static int getRequestorLockReleasedCount()
  {
    return mCounters.get().mReleased;
  }

  /**
   * The engine locks (thread and requestor locks) this Java thread holds now.
   */
  public static int getOtherThreadLockHoldCount()
  {
    // Taken from the lock registry, not from Counters, so clear has no effect on it.
    return PRLockRegistryContainer.getHeldLockCount();
  }

  /**
   * Starts (or resumes) the timer of the wait for the requestor's shared page lock.
   */
  public static void startRequestorLockWaitTime()
  {
    Counters counters = mCounters.get();
    if (counters.mWaitTime == null)
    {
      counters.mWaitTime = PREngineProvider.getMon().ctorPerfTimer();
    }
    counters.mWaitTime.start();
  }

  public static void stopRequestorLockWaitTime()
  {
    Counters counters = mCounters.get();
    // A stop before any start finds no timer and does nothing.
    if (counters.mWaitTime != null)
    {
      counters.mWaitTime.stop();
    }
  }

  /**
   * The time waited for the requestor's shared page lock in this interaction.
   */
  public static PerfTimer getRequestorLockWaitTime()
  {
    Counters counters = mCounters.get();
    if (counters.mWaitTime == null)
    {
      // Made here too, so a thread that never waited still gets a timer, never null.
      counters.mWaitTime = PREngineProvider.getMon().ctorPerfTimer();
    }
    return counters.mWaitTime;
  }

  public static void clear()
  {
    // Removing rather than resetting leaves no entry behind on a thread that a pool reuses.
    mCounters.remove();
  }
}
