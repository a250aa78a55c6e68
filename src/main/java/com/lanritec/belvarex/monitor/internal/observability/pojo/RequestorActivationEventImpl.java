/*
 * An immutable RequestorActivationEvent: the activated requestor, the context, the activation's
 * PassivationMetric and the data of the node that passivated it. PALUpdater reads the requestor's
 * PAL and the metric from it.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * A passivated requestor activated again, with the measures of the activation and the data of the
 * node it was passivated on.
 */
public class RequestorActivationEventImpl implements RequestorActivationEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IPRRequestor requestor;
    private final ExecutionContext executionContext;
    private final PassivationMetric metric;
    private final Map<String, Object> nodeData;

    public RequestorActivationEventImpl(IPRRequestor requestor, ExecutionContext executionContext, PassivationMetric metric,
                                        Map<String, Object> nodeData) {
      this.requestor = Objects.requireNonNull(requestor);
      this.executionContext = Objects.requireNonNull(executionContext);
      // The metric is optional and may be null.
      this.metric = metric;
      // A null map becomes an empty map. Otherwise the event keeps a read-only view, so later
      // changes to the caller's map still show through getNodeData.
      this.nodeData = nodeData == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(nodeData);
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
    public Map<String, Object> getNodeData() {
      return nodeData;
    }

    @Override
    public ExecutionContext getExecutionContext() {
      return executionContext;
    }
}
