/*
 * Event carrying a Metrics object; its default accept calls visit with this interface as the
 * static type, so the matching visitor method is chosen.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;
import com.lanritec.platform.metrics.Metrics;

public interface QPExecTimeMetricsEvent extends PlatformEvent {

    Metrics getMetrics();

    @Override
    default void accept(PlatformEventVisitor visitor) {
      visitor.visit(this);
    }

  }
