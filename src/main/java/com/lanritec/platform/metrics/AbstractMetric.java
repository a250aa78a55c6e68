package com.lanritec.platform.metrics;

/**
 * Abstract base class for implementing a metric.
 * 
 *
 * @param <T> the type of the {@link MetricConfiguration configuration}
 */
public abstract class AbstractMetric<T extends MetricConfiguration> implements Metric {
  private static final String VERSION = "$Id:$";

  private final T configuration;

  protected AbstractMetric(T configuration) {
    this.configuration = configuration;
  }

  @Override
  public T configuration() {
    return configuration;
  }

  /**
   * A disabled metric ignores updates; the flag follows the configured level and the current
   * level.
   */
  public boolean enabled() {
    return configuration.enabled();
  }

  @Override
  public final String toString() {
    // Final so every metric prints as its current snapshot, which takes a fresh measurement on
    // each call.
    return snapshot().toString();
  }

}
