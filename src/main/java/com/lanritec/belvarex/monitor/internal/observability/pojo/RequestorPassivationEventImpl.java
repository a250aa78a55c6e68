/*
 * An immutable RequestorPassivationEvent: why the requestor was passivated, which requestor it
 * was, the context, and the measures taken. PALUpdater uses the reason to decide whether the
 * on-demand count also goes up.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Objects;

/**
 * A requestor passivated, with why (on request, timeout, removal ...) and the measures of the
 * passivation.
 */
public class RequestorPassivationEventImpl implements RequestorPassivationEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PassivationReason reason;
    private final IPRRequestor requestor;
    private final ExecutionContext executionContext;
    private final PassivationMetric metric;

    public RequestorPassivationEventImpl(PassivationReason reason, IPRRequestor requestor, ExecutionContext executionContext,
                                         PassivationMetric metric) {
      // Reason, requestor and context are required, and null throws NullPointerException here. The
      // metric may be null.
      this.reason = Objects.requireNonNull(reason);
      this.requestor = Objects.requireNonNull(requestor);
      this.executionContext = Objects.requireNonNull(executionContext);
      this.metric = metric;
    }

    @Override
    public PassivationReason getReason() {
      return reason;
    }

    @Override
    public IPRRequestor getRequestor() {
      return requestor;
    }

    @Override
    public PassivationMetric getMetric() {
      return metric;
    }

    @Override
    public ExecutionContext getExecutionContext() {
      return executionContext;
    }
}
