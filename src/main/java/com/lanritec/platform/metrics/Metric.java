package com.lanritec.platform.metrics;

import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

/**
 * A single metric.
 * 
 */
public interface Metric {

  /**
   * Returns the configuration of this {@link Metric}
   */
  MetricConfiguration configuration();

  /**
   * Returns the result of a measure.
   */
  MetricSnapshot snapshot();

}
