/*
 * Plain holder implementing the execution-time metrics event: the constructor stores a context and
 * a metrics object, which the getters return unchanged.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.lanritec.belvarex.monitor.internal.observability.event.QPExecTimeMetricsEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.Metrics;

public class QPExecTimeMetricsEventImpl implements QPExecTimeMetricsEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ExecutionContext context;
    private final Metrics metrics;

    /**
     * Unlike RequestorInteractionEventImpl, neither argument is null-checked here, so the getters
     * can return null.
     */
    public QPExecTimeMetricsEventImpl(ExecutionContext context, Metrics metrics) {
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
