/*
 * Immutable pair of values describing how an agent's batch task was queued, fixed at construction.
 */
package com.lanritec.belvarex.session.internal.async;

/**
 * How an agent's batch task was queued: whether it is a run forced for tracing (run now, outside
 * its schedule) and how many queue items such a run processes.
 */
public class AgentRunDetails
{
  private final boolean mTracingRun;
  /**
   * Only meaningful when mTracingRun is true; nothing here checks its range.
   */
  private final int mNoOfItemsToTrace;

  public AgentRunDetails(boolean aTracingRun, int aNoOfItemsToTrace)
  {
    mTracingRun = aTracingRun;
    mNoOfItemsToTrace = aNoOfItemsToTrace;
  }

  public boolean isTracingRun()
  {
    return mTracingRun;
  }

  public int getNoOfItemsToTrace()
  {
    return mNoOfItemsToTrace;
  }
}
