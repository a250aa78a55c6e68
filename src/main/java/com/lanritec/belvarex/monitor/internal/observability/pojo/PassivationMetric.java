/*
 * An immutable record of one passivation or activation: its timestamp, CpuTimer and byte size. It
 * is created directly or through builder(). PALUpdater reads it to update the requestor's
 * statistics and treats a null timer as having no time to add.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.monitor.internal.observability.builder.PassivationMetricBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * What a requestor's passivation or activation measured: when it happened, how long it took and
 * how many bytes of requestor data it wrote or read.
 */
public final class PassivationMetric
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final long mTimestamp;
  private final CpuTimer mTimeElapsed;
  private final long mDataSize;

  public PassivationMetric(long aTimestamp, CpuTimer aTimeElapsed, long aDataSize)
  {
    mTimestamp = aTimestamp;
    // The timer is stored as given; it is null when the builder had no supplier.
    mTimeElapsed = aTimeElapsed;
    mDataSize = aDataSize;
  }

  public static PassivationMetricBuilder builder()
  {
    // Each call returns a new builder, so builders are never shared between measurements.
    return new PassivationMetricBuilder();
  }

  /**
   * When the passivation or activation ended, in milliseconds since the epoch.
   */
  public long getTimestamp()
  {
    return mTimestamp;
  }

  /**
   * The time it took.
   */
  public CpuTimer getTimeElapsed()
  {
    return mTimeElapsed;
  }

  /**
   * The size of the requestor data written or read, in bytes; 0 where the data was kept as it was.
   */
  public long getDataSize()
  {
    return mDataSize;
  }
}
