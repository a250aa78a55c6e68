/*
 * Builds one line of node metrics (time, JVM memory, optional process CPU seconds, requestor
 * count, shared page usage and live thread count) and logs it through the platform metrics writer
 * interface. Every agent figure comes from the MasterForNewAgents passed at construction, which
 * must not be null when createLogMessage runs.
 */
package com.lanritec.belvarex.session.internal.metrics;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.session.internal.async.MasterForNewAgents;
import com.lanritec.platform.diagnostic.MetricsLogWriter;

import java.text.NumberFormat;
import java.util.Date;

public class SystemMetricsLogWriter implements MetricsLogWriter {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected static final String NAME = "Node Level Metrics";

  protected MasterForNewAgents mAgent = null;

  public SystemMetricsLogWriter(MasterForNewAgents agent) {

    mAgent = agent;
  }

  public String getName() {
    return NAME;
  }

  public void writeLogMessage(LogHelper oLog) {
    try {
      //logged forced so that NodeLevelMetrics are always written
      oLog.infoForced(createLogMessage());
    } catch (Exception ex) {
      // A failure while collecting any figure is logged as an error and does not reach the caller.
      oLog.error("Error while collecting metrics", ex);
    }
  }

  public String createLogMessage() {

    NumberFormat nf = NumberFormat.getInstance();

    Runtime runtime = Runtime.getRuntime();

    long totalMemory = runtime.totalMemory();

    // The builder comes from a pool and goes back in finally, so the text is copied out with
    // substring before the builder is released.
    StringBuilder sb = StringBuilderFactory.acquire(256);

    try {
      sb.append("System date: ").append(new Date()).append(" Total memory: ").append(nf.format(totalMemory))
          .append(" Free memory: ").append(nf.format(runtime.freeMemory()));

      // CPU time is appended only when the agent reports it as available; update() refreshes the
      // timer before it is formatted.
      if (mAgent.haveCpuTimes()) {
        mAgent.getCpuTimer().update();
        sb.append(" Total cpu seconds: ").append(mAgent.getCpuTimer().formatProcessCPU(true));
      }

      sb.append(" Requestor Count: ").append(nf.format(mAgent.getRequestorCount()));
      sb.append(" Shared Pages memory usage: ").append(nf.format(mAgent.getDeclarativePageSize())).append("%");
      sb.append(" Current number of threads: " + Thread.activeCount());

      return sb.substring(0, sb.length());
    } finally {
      StringBuilderFactory.release(sb);
    }

  }

}
