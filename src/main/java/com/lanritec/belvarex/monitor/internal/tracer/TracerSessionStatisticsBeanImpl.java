/*
 * Holds three rack-wide tracer session totals: the session count, the events waiting in the queues
 * and the approximate memory of those queues. The package-private setters fill them in, and the
 * public getters of TracerSessionStatisticsBean hand back whatever was last set, with no
 * computation of their own.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TracerSessionStatisticsBean;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Totals over the tracer sessions of the rack: their number, the events waiting in their queues
 * and the approximate memory those queues take.
 */
class TracerSessionStatisticsBeanImpl implements TracerSessionStatisticsBean
{
  private static final String VERSION = ModuleVersion.register("$Id: TracerSessionStatisticsBeanImpl.java $");

  private long mApproximateTotalQueueSizes;
  private long mTotalQueueDepths;
  private long mTotalSessionCount;

  @Override
  public long getApproximateTotalQueueSizes()
  {
    return mApproximateTotalQueueSizes;
  }

  /**
   * Package-private, so only code of this package can change the totals; outside callers see a
   * read-only bean.
   */
  void setApproximateTotalQueueSizes(long aSizes)
  {
    mApproximateTotalQueueSizes = aSizes;
  }

  @Override
  public long getTotalQueueDepths()
  {
    return mTotalQueueDepths;
  }

  /**
   * Holds the value given, with no check for a negative total.
   */
  void setTotalQueueDepths(long aDepths)
  {
    mTotalQueueDepths = aDepths;
  }

  @Override
  public long getTotalSessionCount()
  {
    return mTotalSessionCount;
  }

  /**
   * The count is taken as given and is not derived from the other two totals.
   */
  void setTotalSessionCount(long aCount)
  {
    mTotalSessionCount = aCount;
  }
}
