/*
 * Handles a lost node by failing every stale partition of the run that belonged to the given
 * sessions, in one persistence call that takes all the session ids at once. Nothing is handed to a
 * new session. The log line is written after that call, so it does not appear if failStale throws.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fails the partitions that belonged to the failed sessions instead of
 * reprocessing them in a new session.
 */
public class IgnoreTheFailedNodePolicy implements NodeFailurePolicy {

  private static final Logger log = LoggerFactory.getLogger(IgnoreTheFailedNodePolicy.class);

  private final PartitionPersistence partitionPersistence;

  @Inject
  public IgnoreTheFailedNodePolicy(PartitionPersistence partitionPersistence) {
    this.partitionPersistence = partitionPersistence;
  }

  @Override
  public void apply(PublicAPI publicAPI, DataFlowRunInternal run, EventDescription eventDescription, String... failedSessionIds) {
    String runId = run.getRunId();
    // The varargs array is passed through unchanged, so an empty list of sessions still reaches
    // failStale.
    partitionPersistence.failStale(publicAPI, runId, eventDescription, failedSessionIds);
    log.info("Will fail the partitions for run [{}] that belonged to the unreachable sessions [{}]", runId, failedSessionIds);
  }
}
