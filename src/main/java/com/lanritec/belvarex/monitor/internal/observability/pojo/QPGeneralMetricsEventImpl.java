/*
 * Pairs a queue processor's general Metrics with the execution context they belong to, as a
 * QPGeneralMetricsEvent.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.lanritec.belvarex.monitor.internal.observability.event.QPGeneralMetricsEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.Metrics;

/**
 * The general metrics of a queue processor, as its execution time metrics event carries its own.
 */
public class QPGeneralMetricsEventImpl implements QPGeneralMetricsEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ExecutionContext context;
    private final Metrics metrics;

    public QPGeneralMetricsEventImpl(ExecutionContext context, Metrics metrics) {
      // Unlike the neighbouring events, neither value is checked for null, so both getters can
      // return null.
      this.context = context;
      this.metrics = metrics;
    }

    @Override
    public ExecutionContext getExecutionContext() {
      return context;
    }

    @Override
    public Metrics getMetrics() {
      return metrics;
    }
}
