/*
 * Records per-activity message processing times into histograms under a root group tagged with the
 * EXECUTION purpose. update walks from the root to a group per consumer activity and then to that
 * group's histogram, looking each one up or creating it through registerIfAbsent. detachMetrics
 * removes the root from the shared registry and hands it to the caller, so later updates have to
 * register a new root.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.platform.metrics.DefaultMetrics;
import com.lanritec.platform.metrics.Histogram;
import com.lanritec.platform.metrics.Metric;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.metrics.Tags;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

public class QueueProcessorExecutionMetricsService {
  private static final String VERSION =
          ModuleVersion.register("$Id:$");

  @VisibleForTesting
  static final String MESSAGE_PROCESSING_TIME_BINDING = "messageProcessingTimeMs";

  private final Metrics metrics;

  /**
   * Fails fast with NullPointerException so a missing registry surfaces at construction rather
   * than on the first update.
   */
  QueueProcessorExecutionMetricsService(final Metrics metrics) {
    this.metrics = Objects.requireNonNull(metrics);
  }

  /**
   * Every call repeats the root, activity group and histogram lookups, each through
   * registerIfAbsent.
   */
  public void update(QPActivityMetricKey key, long execTimeMs) {
    Metrics metricsByKey = getMetricsGroupByKey(key);

    final Histogram histogram = metricsByKey
            .registerIfAbsent(MESSAGE_PROCESSING_TIME_BINDING, Histogram::builder);
    histogram.update(execTimeMs);
  }

  /**
   * Looking up the root may itself register an empty one. An empty root is left in place and
   * Optional.empty() is returned; only a root with children is detached and returned.
   */
  public Optional<Metrics> detachMetrics() {
    final Metrics root = getMetricsRoot();
    if (root.iterator().hasNext()) {
      detachMetric(metrics, root);
      return Optional.of(root);
    }

    return Optional.empty();
  }

  private Metrics getMetricsRoot() {
    return metrics.registerIfAbsent("backgroundprocessing.queueprocessor",
            Tags.tags("purpose", QPMetricsConstants.MetricsPurpose.EXECUTION.name()),
            DefaultMetrics::builder);
  }

  private Metrics getMetricsGroupByKey(QPActivityMetricKey key) {
    return getActivityMetricsGroup(getMetricsRoot(), key);
  }

  /**
   * The activity name plus six tags from both the queue processor key and the activity context
   * identify the group. The builder receives the same values, so the group's snapshot carries them
   * as well.
   */
  private Metrics getActivityMetricsGroup(Metrics qpMetricsGroup, QPActivityMetricKey key) {
    final QueueProcessorMetricKey qpKey = key.getQpKey();
    final ActivityExecutionContext activityContext = key.getConsumerActivityKey();
    return qpMetricsGroup.registerIfAbsent(activityContext.getActivityName(),
            Tags.tags("qpRuleSetName", qpKey.getRuleSetName())
                    .and("qpRuleSetVersion", qpKey.getRuleSetVersion())
                    .and("activityClassName", activityContext.getClassName())
                    .and("activityRuleSetName", activityContext.getRuleSetName())
                    .and("activityRuleSetVersion", activityContext.getRuleSetVersion())
                    .and("activityCircumstance", activityContext.getCircumstance()),
            () -> new QPActivityMetrics.Builder()
                    .withActivityName(activityContext.getActivityName())
                    .withActivityClassName(activityContext.getClassName())
                    .withActivityRuleSet(activityContext.getRuleSetName(), activityContext.getRuleSetVersion())
                    .withActivityCircumstance(activityContext.getCircumstance())
                    .withQPName(qpKey.getProcessorName())
                    .withQPRuleSet(qpKey.getRuleSetName(), qpKey.getRuleSetVersion())
    );
  }

  /**
   * Removes the target by identity (==), not by equals, through the iterator; the loop keeps
   * going, so every occurrence of that instance is removed.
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
