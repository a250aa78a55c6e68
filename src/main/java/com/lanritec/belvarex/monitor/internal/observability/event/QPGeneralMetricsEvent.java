/*
 * Distinct event type with the same Metrics payload as QPExecTimeMetricsEvent, letting visitors
 * tell the two apart by visit overload.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;
import com.lanritec.platform.metrics.Metrics;

public interface QPGeneralMetricsEvent extends PlatformEvent {

    Metrics getMetrics();

    @Override
    default void accept(PlatformEventVisitor visitor) {
      visitor.visit(this);
    }

  }
