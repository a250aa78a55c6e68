/*
 * Publishes queue processor general metrics as usage events of type USG-QUEUEPROCESSOR-GENERAL,
 * but only when the configuration keyed by QPGeneralMetricsEvent has pyIsEnabled set to true.
 */
package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.QPGeneralMetricsEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.platform.metrics.report.JsonReport;

import java.util.function.Supplier;

/**
 * Queue Processor Execution General metrics event observer.
 */
public class QPGeneralMetricsEventObserver extends AbstractUsageEventObserver<QPGeneralMetricsEvent>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Initializes a new instance of this usage event observer.
   *
   * @param pegaAPISupplier   Public API supplier.
   * @param configurations    Platform configurations.
   */
  public QPGeneralMetricsEventObserver(final Supplier<PegaAPI> pegaAPISupplier, final PlatformConfigurations configurations)
  {
    super(pegaAPISupplier, configurations, QPGeneralMetricsEvent.class, UsageConstants.QP_GENERAL_METRICS_EVENT_TYPE);
  }

  @Override
  public void visit(final QPGeneralMetricsEvent event)
  {
    // A missing configuration or property counts as disabled, so nothing is sent.
    if (shouldPublish(event))
    {
      logUsage(event);
    }
  }

  @Override
  protected String composeEventPropertiesJSONString(final QPGeneralMetricsEvent event)
  {
    // The properties string comes straight from a JSON report over a fresh search of the event's
    // metrics, not from a JSONObject built field by field. logUsage catches any RuntimeException
    // thrown here.
    return JsonReport.builder(event.getMetrics().newSearch()).build().snapshots();
  }
}
