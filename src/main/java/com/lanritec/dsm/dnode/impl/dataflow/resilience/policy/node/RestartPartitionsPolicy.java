/*
 * Handles a lost node by giving each failed session's partitions back to the run instead of
 * failing them. Sessions are handled one at a time. A resumable run gets its partitions unassigned
 * from the session, while any other run gets its unfinished partitions reset. Each call gets a new
 * EventDescription that keeps the original originator class and adds the session id to the
 * original reason.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartPartitionsPolicy implements NodeFailurePolicy {

  private static final Logger log = LoggerFactory.getLogger(RestartPartitionsPolicy.class);
  private final PartitionPersistence partitionPersistence;

  @Inject
  public RestartPartitionsPolicy(PartitionPersistence partitionPersistence) {
    this.partitionPersistence = partitionPersistence;
  }

  @Override
  public void apply(PublicAPI publicAPI, DataFlowRunInternal run, EventDescription eventDescription, String... failedSessionIds) {
    // With no session ids the loop does nothing and nothing is logged.
    for (String failedSessionId : failedSessionIds) {
      applyToRun(publicAPI, run, eventDescription, failedSessionId);
    }
  }

  private void applyToRun(PublicAPI publicAPI, DataFlowRunInternal run, EventDescription eventDescription, String failedSessionId) {
    String runId = run.getRunId();
    log.info("Will reset the partitions that belonged to the unreachable session [{}] for run [{}]", failedSessionId, runId);
    // The run's isResumable flag alone decides which persistence operation is used for this
    // session.
    if (run.isResumable()) {
      // The reason is the incoming reason plus a sentence naming the session, so every session
      // gets its own event text.
      String reason = String.format("%s. Unassigning partitions belonging to unknown session [%s] in activate run", eventDescription.getReason(), failedSessionId);
      partitionPersistence.unassignSessionFromRun(publicAPI, runId, failedSessionId, EventDescription.of(eventDescription.getOriginatorClass(), reason));
    } else {
      // Same layout as the resumable branch, with different wording for the reset case.
      String reason = String.format("%s. Reset partitions belonging to unknown session [%s] in active run", eventDescription.getReason(), failedSessionId);
      partitionPersistence.resetUnfinished(publicAPI, runId, failedSessionId, EventDescription.of(eventDescription.getOriginatorClass(), reason));
    }
  }
}
