package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.QPExecTimeMetricsEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.platform.metrics.report.JsonReport;

import java.util.function.Supplier;

/**
 * Queue Processor Execution Time metrics event observer.
 */
public class QPExecTimeMetricsEventObserver extends AbstractUsageEventObserver<QPExecTimeMetricsEvent>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Initializes a new instance of this usage event observer.
   *
   * @param pegaAPISupplier   Public API supplier.
   * @param configurations    Platform configurations.
   */
  public QPExecTimeMetricsEventObserver(final Supplier<PegaAPI> pegaAPISupplier, final PlatformConfigurations configurations)
  {
    // The type string is what registerUsageEvent receives. It also selects this event's
    // configuration lookup.
    super(pegaAPISupplier, configurations, QPExecTimeMetricsEvent.class, UsageConstants.QP_EXEC_TIME_METRICS_EVENT_TYPE);
  }

  @Override
  public void visit(final QPExecTimeMetricsEvent event)
  {
    // only publish if configuration is enabled
    if (shouldPublish(event))
    {
      // Only published when the configuration is enabled.
      logUsage(event);
    }
  }

  @Override
  protected String composeEventPropertiesJSONString(final QPExecTimeMetricsEvent event)
  {
    // The properties string is the metrics report's JSON snapshot output, not a JSONObject built
    // here.
    return JsonReport.builder(event.getMetrics().newSearch()).build().snapshots();
  }
}
