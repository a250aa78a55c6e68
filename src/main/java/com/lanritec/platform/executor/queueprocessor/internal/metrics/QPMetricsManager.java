/*
 * Built by dependency injection from the shared metrics registry and an execution provider. It
 * reads the system settings once and hands them, together with the registry, to the metric
 * services. Each getter builds a new service object, but all of them work on the same registry, so
 * the services share registered metrics rather than owning them.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.Metrics;

public class QPMetricsManager {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Metrics metrics;
  private final SystemSettings systemSettings;

  @Inject
  public QPMetricsManager(Metrics metrics, PRExecProviderForModules execProviderForModules) {
    this.metrics = metrics;
    systemSettings = execProviderForModules.getSystemSettings();
  }

  public QueueProcessorExecutionMetricsService getExecutionMetricsService() {
    return new QueueProcessorExecutionMetricsService(metrics);
  }

  public QueueProcessorGeneralMetricsService getGeneralMetricsService() {
    return new QueueProcessorGeneralMetricsService(metrics, systemSettings);
  }
}
