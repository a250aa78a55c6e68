/*
 * Collects a passivation's data size and timer source, then produces an immutable
 * PassivationMetric. The timer is held as a Supplier and fetched only in build, so each build call
 * asks the supplier again and stamps the current time.
 */
package com.lanritec.belvarex.monitor.internal.observability.builder;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationMetric;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.function.Supplier;

/**
 * Collects a passivation's metric while it runs: the data size as it becomes known, and the timer
 * that measures it, read when the metric is built, so that the metric holds the time up to then.
 */
public final class PassivationMetricBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private Supplier<CpuTimer> mTimeElapsed;
  private long mDataSize;

  public PassivationMetricBuilder withTimeElapsed(Supplier<CpuTimer> aTimeElapsed)
  {
    mTimeElapsed = aTimeElapsed;
    return this;
  }

  public PassivationMetricBuilder withDataSize(long aDataSize)
  {
    mDataSize = aDataSize;
    return this;
  }

  /**
   * The metric as it stands now, stamped with the current time.
   */
  public PassivationMetric build()
  {
    // Without withTimeElapsed the metric has no timer, which PALUpdater skips; without
    // withDataSize the size is 0.
    return new PassivationMetric(System.currentTimeMillis(), mTimeElapsed == null ? null : mTimeElapsed.get(), mDataSize);
  }
}
