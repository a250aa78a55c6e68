/*
 * Exposes three long totals for monitoring tracer sessions: approximate queue sizes, queue depths
 * and session count.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface TracerSessionStatisticsBean
{
  public static final String VERSION = ModuleVersion.register("$Id: TracerSessionStatisticsBean.java 28680 2012-06-04 11:39:03Z DevUserE $");

  public abstract long getApproximateTotalQueueSizes();

  public abstract long getTotalQueueDepths();

  public abstract long getTotalSessionCount();
}
