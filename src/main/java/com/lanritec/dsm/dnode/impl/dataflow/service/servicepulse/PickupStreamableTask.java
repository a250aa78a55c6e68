/*
 * Each minute, unless this node's session is on the blacklisted nodes list, this task finds
 * resumable streamable runs in PENDING_PICKUP state for local service instances. It reconciles
 * each one with the assignments read from the shared key-value store. A run assigned to this
 * node's session that is not yet running here is accepted in the session's key-value store, and
 * the leader's CheckAssignmentsTask is notified. A run already running here whose assignment this
 * session has not accepted is stopped. All notifications go through one shared dispatcher, which
 * execute dispatches once after all runs.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.Assignment;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.BlacklistedNodesList;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.session.Session;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks up resumable streamable runs assigned to the session of this node. If this node has an assignment that it is
 * not running yet, it accepts the assignment in the key value store.
 */
public class PickupStreamableTask extends PulseTask.BasicPulseTask {

  private static final Logger log = LoggerFactory.getLogger(PickupStreamableTask.class);

  public static final String NAME = "PickupStreamableTask";

  public static final Duration INTERVAL = Duration.ofMinutes(1);
  private final RunPersistence runPersistence;
  private final ServiceInstanceSupplier instanceSupplier;
  private final KeyValueStore keyValueStore;
  private final ServiceRegistry serviceRegistry;
  private final TaskDispatcher taskDispatcher;

  @Inject
  PickupStreamableTask(TaskParameters parameters) {
    super(NAME, parameters.getExecutionTracker());
    this.runPersistence = parameters.getRunPersistence();
    this.instanceSupplier = parameters.getInstanceSupplier();
    this.keyValueStore = parameters.getKeyValueStore();
    this.serviceRegistry = parameters.getServiceRegistry();
    this.taskDispatcher = parameters.getTaskDispatcher();
  }

  @Override
  public Duration getInterval() {
    return INTERVAL;
  }

  @Override
  public void execute(PublicAPI tools) {
    // A blacklisted node skips everything, including the final dispatch; a failure to read the
    // store counts as not blacklisted.
    if (amIBlacklisted()) {
      return;
    }
    List<String> runIds = runPersistence
        .queryRuns()
        .withRunTypes(RuntimeData.RunType.RESUMABLE_STREAMABLE)
        .withRunStates(RunState.PENDING_PICKUP)
        .withServiceInstances(ServiceUtils.getLocalServiceInstances(instanceSupplier))
        .getIds().toList(tools);
    // Only KeyValueStoreException is caught per run, and it calls hurryUpTask; any other exception
    // leaves execute before the dispatch.
    runIds.forEach(runId -> {
      try {
        verifyRunAndExecuteTask(tools, runId);
      } catch (KeyValueStoreException e) {
        hurryUpTask();
        log.error("Error accessing service registry key value store", e);
      }
    });
    taskDispatcher.dispatch();
  }

  private void verifyRunAndExecuteTask(PublicAPI tools, String runId) throws KeyValueStoreException {
    // A missing run or a missing service instance is logged as an error and the run is skipped,
    // with no hurryUpTask.
    Optional<DataFlowRunInternal> run = runPersistence.getRunInternal(tools, runId);
    if (!run.isPresent()) {
      log.error("Cannot find configuration of run [{}]", runId);
      return;
    }
    Optional<DataFlowServiceInstance> serviceInstance = instanceSupplier.apply(run.get().getServiceInstanceName());
    if (!serviceInstance.isPresent()) {
      log.error("Cannot find service instance [{}] for run [{}]", run.get().getServiceInstanceName(), runId);
      return;
    }
    handleRun(tools, runId, run.get(), serviceInstance.get());
  }

  private void handleRun(PublicAPI tools, String runId, DataFlowRunInternal run, DataFlowServiceInstance serviceInstance)
      throws KeyValueStoreException {
    String sessionId = getSessionId(serviceInstance);
    // Assignments are read fresh from the shared store on each call; if the run has no assignment,
    // or none for this session, there is nothing to do.
    Assignment.Assignments assignments = Assignment.Assignments.get(runId, keyValueStore);
    if (!assignments.getAssignment().isPresent()) {
      log.error("No assignment found for run [{}]", runId);
      return;
    }
    // The lookup is keyed by this node's session id, so a node acts only on its own share of the
    // assignment.
    Assignment.SessionAssignment sessionAssignment = assignments.getAssignment().get().getSessionAssignments().get(sessionId);
    if (sessionAssignment == null) {
      log.info("No assignment found for session [{}] run [{}]", sessionId, runId);
      return;
    }
    // A run that is running here but not accepted by this session has had its assignment updated;
    // the local run is stopped and hurryUpTask is called.
    if (serviceInstance.getMonitoring().isRunning(runId)) {
      if (!assignments.hasAccepted(sessionId)) {
        serviceInstance.getRunExecutor().stopProcessing(tools, runId);
        hurryUpTask();
        log.debug("Assignment has been updated for run [{}], signaling local run to stop", runId);
      } else {
        log.debug("Run [{}] is already running on this node", runId);
      }
    } else {
      // Not running here yet, so accept the assignment for this session
      Optional<KeyValueStore> keyValueStore = getEphemeralKeyValueStore(run.getServiceInstanceName());
      // Without a session named DataFlow.<instance name>, nothing is accepted and the leader is
      // not notified; this code leaves the run's state untouched, so the next pulse queries it
      // again.
      if (keyValueStore.isPresent()) {
        Assignment.SessionAssignment.accept(sessionId, assignments.getAssignment().get(), keyValueStore.get());
        // This goes through the shared dispatcher, which execute dispatches after all runs are
        // handled.
        taskDispatcher.notifyLeader("CheckAssignmentsTask");
      }
    }
  }

  /**
   * Looks up the session named DataFlow.<instance>; its key-value store is where the acceptance is
   * written.
   */
  private Optional<KeyValueStore> getEphemeralKeyValueStore(String serviceInstance) {
    String fullSessionName = "DataFlow." + serviceInstance;
    Optional<Session> session = serviceRegistry.getSessionByName(fullSessionName);
    if (!session.isPresent()) {
      log.info("Cannot find session for service instance [{}]", serviceInstance);
      return Optional.empty();
    }
    return Optional.of(session.get().getKeyValueStore());
  }

  private String getSessionId(DataFlowServiceInstance serviceInstance) {
    return serviceInstance.getDeployment().getThisNode().getSessionId();
  }

  /**
   * Check if this node has been blacklisted.
   *
   * @return true if this node should not pick up streamable runs
   */
  private boolean amIBlacklisted() {
    try {
      // Compares the current session id from the service registry with each blacklisted node's
      // session id; an empty list means the node is not blacklisted.
      String sessionId = ServiceUtils.getCurrentPegaSession(serviceRegistry).getId();
      BlacklistedNodesList blacklistedNodes = BlacklistedNodesList.get(keyValueStore);
      return blacklistedNodes.getBlackListedNodes().stream().anyMatch(node -> node.getSessionId().equals(sessionId));
    } catch (KeyValueStoreException e) {
      log.error("Cannot read service registry key value store", e);
      return false;
    }
  }
}
