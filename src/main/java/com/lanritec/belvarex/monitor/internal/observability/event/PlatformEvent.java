/*
 * Root of the event hierarchy: every event exposes its execution context and takes a visitor for
 * type-specific double dispatch.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.pojo.ExecutionContext;
import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;

public interface PlatformEvent {
    ExecutionContext getExecutionContext();

    void accept(PlatformEventVisitor visitor);
}
