package com.lanritec.platform.metrics;

import java.util.function.Supplier;

/**
 * A collection of multiple {@link Metric metrics}.
 * It can be used to logically group related metrics together
 * and use them in a unified way: to snapshot them all together,
 * beeing able to attach or detach all of them to a log.
 * 
 */
@SuppressWarnings({ "ParameterPackage", "ChainOfInstanceofChecks" })
public interface Metrics extends Metric, Iterable<Metric> {

  <M extends Metric, B extends MetricBuilder<M, B>>
  M registerIfAbsent(String name, Supplier<B> metricBuilderSupplier);

  <M extends Metric, B extends MetricBuilder<M, B>>
  M registerIfAbsent(String name, Tags tags, Supplier<B> metricBuilderSupplier);

  // Removes metrics whose name is listed and whose tags contain the given tags.
  void unregister(Tags tags, String... names);

  void addListener(MetricsListener listener);

  void removeListeners();

  MetricSearch newSearch();

  // Notified when a metric is added or removed; exceptions thrown by listeners are logged and do
  // not stop registration.
  interface MetricsListener {

    void onAdd(Metric metrics);

    void onRemove(Metric metrics);

  }
}
