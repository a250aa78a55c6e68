/*
 * Hands out one QPGeneralMetrics group per queue processor under a root tagged with the GENERAL
 * purpose, and reads the exporter interval from a dynamic system setting. A new group's
 * measurement window is set to that interval in milliseconds, read when the group's builder is
 * made. getAndClean detaches the whole root from the shared registry and returns it, so the next
 * lookup starts a new root.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.primitives.Longs;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.DefaultMetrics;
import com.lanritec.platform.metrics.Metric;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.metrics.Tags;

import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class QueueProcessorGeneralMetricsService {
  private static final String VERSION =
          ModuleVersion.register("$Id:$");
  private static final String OWNING_RULESET = "Pega-Engine";
  private static final String INTERVAL_SETTING_KEY =
          "queueprocessors/metrics/general/exporterinterval";

  /**
   * Floor of 1000 ms applied to any configured interval; the default of 300000 ms is used when the
   * setting is absent or not a number.
   */
  private static final long MIN_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);
  private static final long DEFAULT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);

  private final Metrics metrics;
  private final SystemSettings systemSettings;

  QueueProcessorGeneralMetricsService(Metrics metrics, SystemSettings systemSettings) {
    this.metrics = metrics;
    this.systemSettings = systemSettings;
  }

  public QPGeneralMetrics getGeneralMetricsForQP(QueueProcessorMetricKey key) {
    return getQPMetricsGroup(getMetricsRoot(), key);
  }

  /**
   * The setting is read as whole seconds. "30" gives 30000 ms; "0" or "-5" gives 0 or -5000,
   * raised to 1000; "abc" fails tryParse and falls back to 300000. Asking for SECONDS turns the
   * default into 300, and TimeUnit.toMillis saturates at Long.MAX_VALUE for huge values.
   */
  public long getExporterInterval(TimeUnit desiredUnit) {
    Long intervalMs = Optional.ofNullable(systemSettings.getDynamic(OWNING_RULESET, INTERVAL_SETTING_KEY, true))
            .map(Longs::tryParse)
            .map(TimeUnit.SECONDS::toMillis)
            .orElse(DEFAULT_INTERVAL_MS);

    return desiredUnit.convert(Math.max(intervalMs, MIN_INTERVAL_MS), TimeUnit.MILLISECONDS);
  }

  /**
   * The processor name plus rule set name and version identify the group; the builder supplier is
   * passed so the interval is only read when a builder is made.
   */
  private QPGeneralMetrics getQPMetricsGroup(Metrics root, QueueProcessorMetricKey key) {
    return root.registerIfAbsent(key.getProcessorName(),
            Tags.tags("qpRuleSetName", key.getRuleSetName())
                    .and("qpRuleSetVersion", key.getRuleSetVersion()),
            () -> getGeneralMetricsBuilder(key));
  }

  private QPMetrics.AbstractBuilder<QPGeneralMetrics> getGeneralMetricsBuilder(QueueProcessorMetricKey key) {
    return QPGeneralMetrics
            .builder(getExporterInterval(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
            .withQPName(key.getProcessorName())
            .withQPRuleSet(key.getRuleSetName(), key.getRuleSetVersion());
  }

  private Metrics getMetricsRoot() {
    return metrics.registerIfAbsent("backgroundprocessing.queueprocessor",
            Tags.tags("purpose", QPMetricsConstants.MetricsPurpose.GENERAL.name()),
            DefaultMetrics::builder);
  }

  /**
   * Unlike detachMetrics in the execution service, this always returns the root, registering an
   * empty one first if needed, and then removes it from the shared registry.
   */
  public Metrics getAndClean() {
    Metrics root = getMetricsRoot();
    detachMetric(metrics, root);
    return root;
  }

  /**
   * Identity match through the iterator, so only this exact root instance is removed, and every
   * occurrence of it.
   */
  private void detachMetric(final Metrics source, final Metric target) {
    Iterator<Metric> iterator = source.iterator();
    while (iterator.hasNext()) {
      Metric metric = iterator.next();
      if (metric == target) {
        iterator.remove();
      }
    }
  }
}
