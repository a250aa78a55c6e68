/*
 * Builds a one-line snapshot of node metrics and logs it at forced info level. The snapshot holds
 * the date, JVM total and free memory, optional process CPU seconds, requestor count, shared page
 * memory percentage and active thread count. The agent given to the constructor supplies the CPU
 * timer, requestor count and page size. It must not be null, since createLogMessage dereferences
 * it.
 */
package com.lanritec.belvarex.session.internal.metrics;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.session.internal.async.MasterForNewAgents;
import com.lanritec.platform.diagnostic.MetricsLogWriter;

import java.text.NumberFormat;
import java.util.Date;

public class SystemMetricsLogWriter
  implements MetricsLogWriter
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected static final String NAME = "Node Level Metrics";
  protected MasterForNewAgents mAgent = null;

  public SystemMetricsLogWriter(MasterForNewAgents aAgent) {
    this.mAgent = aAgent;
  }

  public String getName()
  {
    return "Node Level Metrics";
  }

  public void writeLogMessage(LogHelper aLogHelper) {
    try {
      // Any exception while collecting metrics is logged as an error rather than passed to the
      // caller.
      aLogHelper.infoForced(createLogMessage());
     }
     catch (Exception ex) {
       aLogHelper.error("Error while collecting metrics", ex);
     }
  }

  public String createLogMessage()
  {
    // The default-locale format adds grouping separators. For example, 1048576 becomes 1,048,576
    // in an English locale.
    NumberFormat nf = NumberFormat.getInstance();
    Runtime runtime = Runtime.getRuntime();

    long totalMemory = runtime.totalMemory();

    StringBuilder sb = StringBuilderFactory.acquire(256);
    try {
      sb.append("System date: ")
        .append(new Date())
        .append(" Total memory: ").append(nf.format(totalMemory))
        .append(" Free memory: ").append(nf.format(runtime.freeMemory()));

      // CPU seconds appear only when the agent reports CPU times. The timer is updated first so
      // that the figure is current.
      if (this.mAgent.haveCpuTimes()) {
        this.mAgent.getCpuTimer().update();
        sb.append(" Total cpu seconds: ").append(this.mAgent.getCpuTimer().formatProcessCPU(true));
      }

      sb.append(" Requestor Count: ").append(nf.format(this.mAgent.getRequestorCount()));
      sb.append(" Shared Pages memory usage: ").append(nf.format(this.mAgent.getDeclarativePageSize())).append("%");

      sb.append(" Current number of threads: " + Thread.activeCount());
      // Copies the text into a String before the finally block returns the builder to the factory,
      // because the builder may be reused after release.
      return sb.substring(0, sb.length());
    } finally {
      // Release happens even when a metric call throws.
      StringBuilderFactory.release(sb);
    }
  }
}
