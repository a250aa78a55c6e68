/*
 * Contract for reacting to failed sessions of a data flow run, given the run and an event
 * description.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node;

import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface NodeFailurePolicy {
  void apply(PublicAPI publicAPI, DataFlowRunInternal run, EventDescription eventDescription, String... failedSessionIds);
}
