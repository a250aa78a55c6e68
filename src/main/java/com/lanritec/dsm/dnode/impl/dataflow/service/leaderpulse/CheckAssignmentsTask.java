/*
 * Runs every ten seconds as a pulse task that checks each resumable streamable run in
 * PENDING_PICKUP or READY against its partition assignments in the key-value store. For each run
 * it decides whether the run must go back to PENDING_ASSIGNMENT, must wait, or can move from
 * PENDING_PICKUP to READY. Partitions on dead sessions are unassigned first, and sessions that do
 * not accept within fifteen minutes are blacklisted. One pulse loads the blacklist, the assignment
 * snapshot and a cached set of cluster-wide alive sessions once, then shares them across all runs
 * it handles. State changes are compare-and-swap updates, and follow-up tasks are notified only
 * when the swap succeeded, so only the pulse that actually changed the state triggers reassignment
 * or execution.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.Warning;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckAssignmentsTask extends PulseTask.BasicPulseTask {

  private static final Logger log = LoggerFactory.getLogger(CheckAssignmentsTask.class);

  /**
   * How long after an assignment's last update a PENDING_PICKUP run waits for unaccepted sessions
   * before blacklisting them.
   */
  public static final Duration MAX_ACCEPT_TIME = Duration.ofMinutes(15);

  public static final String NAME = "CheckAssignmentsTask";

  /**
   * Both the pulse interval and the expiry of the alive-sessions cache built in execute.
   */
  public static final Duration INTERVAL = Duration.ofSeconds(10L);

  private final PulseTask.ExecutionTracker executionTracker;

  private final PulseTask.StateUpdater stateUpdater;

  private final ServiceInstanceSupplier instanceSupplier;

  private final RunPersistence runPersistence;

  private final PartitionPersistence partitionPersistence;

  private final KeyValueStore keyValueStore;

  private final TaskDispatcher taskDispatcher;

  private final RuntimeDataPersistence runtimeDataPersistence;

  @Inject
  CheckAssignmentsTask(TaskParameters parameters) {
    super(NAME, parameters.getExecutionTracker());
    this.executionTracker = parameters.getExecutionTracker();
    this.stateUpdater = parameters.getStateUpdater();
    this.instanceSupplier = parameters.getInstanceSupplier();
    this.runPersistence = parameters.getRunPersistence();
    this.partitionPersistence = parameters.getPartitionPersistence();
    this.runtimeDataPersistence = parameters.getRuntimePersistence();
    this.keyValueStore = parameters.getKeyValueStore();
    this.taskDispatcher = parameters.getTaskDispatcher();
  }

  @Override
  public Duration getInterval() {
    return INTERVAL;
  }

  @Override
  public void execute(PublicAPI tools) {
    final BlacklistedNodesList blacklistedNodesList;
    try {
      blacklistedNodesList = BlacklistedNodesList.get(keyValueStore);
    } catch (KeyValueStoreException e) {
      log.error("Cannot retrieve blacklisted nodes from the database in [{}]", getName(), e);
      hurryUpTask();
      return;
    }

    final Supplier<Assignment.AllKvsAssignments> allKvsAssignments;
    try {
      allKvsAssignments = Assignment.AllKvsAssignments.getAllAssignments(keyValueStore, INTERVAL);
    } catch (Exception e) {
      log.error("Unable to query assignments", e);
      hurryUpTask();
      return;
    }


    // The cluster-wide alive-session lookup runs only when some run first needs it, then is reused
    // for 10 seconds (INTERVAL.getSeconds()); the trailing ::get adapts the Guava supplier to
    // java.util.function.Supplier.
    final Supplier<Set<String>> allAliveSessionsSupplier = Suppliers.memoizeWithExpiration(() -> ServiceUtils.getAllAliveSessions(instanceSupplier), INTERVAL.getSeconds(), TimeUnit.SECONDS)::get;

    // Only RESUMABLE_STREAMABLE runs in PENDING_PICKUP or READY are examined; every run shares the
    // same blacklist object, so sessions blacklisted while handling one run are excluded for later
    // runs in the same pulse.
    runPersistence.queryRuns()
        .withRunTypes(RuntimeData.RunType.RESUMABLE_STREAMABLE)
        .withRunStates(RunState.PENDING_PICKUP, RunState.READY)
        .getRuns()
        .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {

          @Override
          public void onNext(PublicAPI tools, DataFlowRunInternal run) {
            try {
              handleRun(tools, run, blacklistedNodesList, allKvsAssignments, allAliveSessionsSupplier);
            } catch (KeyValueStoreException e) {
              hurryUpTask();
              log.error("Error accessing service registry key value store", e);
            }
          }
        });
  }

  /**
   * Checks run in a fixed order, and each earlier branch that moves the run to PENDING_ASSIGNMENT
   * returns: missing assignment, then assigned sessions that are dead, then scale-up to idle
   * nodes, and finally acceptance. Unknown running sessions are unassigned without a state change,
   * and handling continues.
   */
  private void handleRun(PublicAPI tools, final DataFlowRunInternal run, BlacklistedNodesList blacklistedNodesList, Supplier<Assignment.AllKvsAssignments> allKvsAssignments,
      Supplier<Set<String>> allAliveSessionsSupplier) throws KeyValueStoreException {
    final Optional<DataFlowServiceInstance> serviceInstance = instanceSupplier.apply(run.getServiceInstanceName());
    if (!serviceInstance.isPresent()) {
      log.warn("No service instance with name [{}] found for run [{}]", run.getServiceInstanceName(), run.getRunId());
      return;
    }

    final Optional<Assignment> assignmentOptional = allKvsAssignments.get().getAssignment(run.getRunId());
    // An empty session map is handled like a missing assignment, sending the run back for a fresh
    // assignment.
    if (!assignmentOptional.isPresent() || assignmentOptional.get().getSessionAssignments().isEmpty()) {
      log.warn("No partition assignments found for run [{}]", run.getRunId());
      RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT, EventDescription.of(getClass(), "No partition assignments found for run"));
      if (swapResult.isSuccessful()) {
        taskDispatcher.notifyLocal("AssignPartitionsTask");
      }
      return;
    }

    Assignment assignment = assignmentOptional.get();

    final Set<String> deadAssignedSessions = getDeadAssignedSessions(assignment, serviceInstance.get(), allAliveSessionsSupplier);
    if (!deadAssignedSessions.isEmpty()) {
      log.info("Data flow run [{}] has partitions assigned to dead nodes {}", run.getRunId(), deadAssignedSessions);

      for (String deadSessionId : deadAssignedSessions) {
        partitionPersistence.unassignSessionFromRun(tools, run.getRunId(), deadSessionId,
            EventDescription.of(getClass(), "Resetting partitions as they are assigned to dead node [" + deadSessionId + "]"));
      }

      RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT,
          EventDescription.of(getClass(), "Partitions are assigned to dead nodes " + deadAssignedSessions));
      if (swapResult.isSuccessful()) {
        taskDispatcher.notifyLocal("AssignPartitionsTask");
      }
      return;
    }

    // Sessions still recorded as running partitions but alive nowhere are unassigned so their
    // partitions can be picked up again; the run state is left unchanged here.
    final Set<String> unknownPartitionSessions = getUnknownPartitionSessions(tools, run.getRunId(), serviceInstance.get(), allAliveSessionsSupplier);
    for (String unknownSession : unknownPartitionSessions) {
      partitionPersistence.unassignSessionFromRun(tools, run.getRunId(), unknownSession, EventDescription.of(getClass(), "Resetting partitions as they are running in a dead node [" + unknownSession + "]"));
    }


    final List<String> blackListedSessions = getBlackListedSessions(blacklistedNodesList);

    // Scale-up is considered only if some node holds more than one partition, since an idle node
    // could take one of them.
    if (areTherePartitionsToAssign(assignment)) {
      List<String> nodesWithoutAssignedPartitions = getNodesWithoutAssignedPartitions(blackListedSessions, serviceInstance.get(), assignment);
      if (!nodesWithoutAssignedPartitions.isEmpty()) {
        log.info("Data flow run [{}] has active nodes without assigned partitions {}", run.getRunId(), nodesWithoutAssignedPartitions);
        RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT,
            EventDescription.of(getClass(), "Scaling up run that was currently running on [" + assignment.getSessionAssignments().size() + "] nodes"));
        if (swapResult.isSuccessful()) {
          taskDispatcher.notifyLocal("AssignPartitionsTask");
        }
        return;
      }
    }

    // Blacklisted sessions are left out, so a session already blacklisted never holds the run in
    // pending pickup.
    final List<String> unaccepted = assignment.getSessionAssignments().keySet().stream().filter(
        sessionId -> !blackListedSessions.contains(sessionId)
            && !allKvsAssignments.get().isAssignmentUpToDateForRun(run.getRunId(), sessionId))
        .collect(Collectors.toList());

    // A READY run whose assignments have since gone unaccepted, for example after a reassignment,
    // is sent back to assignment; a READY run with everything accepted is left as is.
    if (run.getState() == RunState.READY && !unaccepted.isEmpty()) {
      log.info("Run [{}] is READY but there are assignments that were not accepted", run.getRunId());

      RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT,
          EventDescription.of(getClass(), "Run is READY but [" + unaccepted.size() + "] assignments are not accepted"));
      if (swapResult.isSuccessful()) {
        taskDispatcher.notifyLocal("AssignPartitionsTask");
      }
    } else if (run.getState() == RunState.PENDING_PICKUP) {
      // Everything accepted, but the run becomes READY only once no alive session of this instance
      // still runs its partitions; until then each pulse returns and retries.
      if (unaccepted.isEmpty()) {

        if (hasStillAliveSessionsRunningPartitions(tools, run.getRunId(), serviceInstance.get())) {
          log.info("Waiting for all running alive sessions to stop processing run [{}].", run.getRunId());
          return;
        }

        log.info("All partition assignments have been accepted of run [{}]", run.getRunId());
        RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.READY,
            EventDescription.of(getClass(), "All partition assignments have been accepted"));
        if (swapResult.isSuccessful()) {
          // Execution is requested on the run's own service instance, not locally.
          taskDispatcher.notifyInstance(run.getServiceInstanceName(), "ExecuteStreamableTask");
        }
      } else {
        // Blacklisting happens only after MAX_ACCEPT_TIME since the assignment's last update;
        // before that the run simply stays in PENDING_PICKUP.
        if (timeExceeded(assignment)) {
          log.info("Unaccepted session found for run [{}], will blacklist unaccepted sessions {}", run.getRunId(), unaccepted);
          blacklistNodes(unaccepted, blacklistedNodesList);
          RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT,
              EventDescription.of(getClass(), "Some assignments were not accepted within given amount of time. Blacklisting " + unaccepted));
          if (swapResult.isSuccessful()) {
            taskDispatcher.notifyLocal("AssignPartitionsTask");
          }
        } else {
          log.info("Keeping run [{}] in pending pickup, as there are still unaccepted assignments {}", run.getRunId(), unaccepted);
        }
      }
    }
  }

  /**
   * Example: running sessions {a,b,c}, instance nodes {a}, cluster-wide alive {a,b} gives a
   * difference of {b,c} and a result of {c}, because b is alive in another service instance. When
   * the first difference is empty the cluster-wide lookup is skipped entirely.
   */
  private Set<String> getUnknownPartitionSessions(PublicAPI tools, String runId, DataFlowServiceInstance instance, Supplier<Set<String>> allAliveSessionsSupplier) {
    final Set<String> aliveSessions = instance.getDeployment().getFunctionalServerNodes().stream().map(MemberInfo::getSessionId).collect(Collectors.toSet());
    Set<String> runningSessions = partitionPersistence.getAssignedRunningSessions(tools, runId);
    Set<String> runningPartitionsWithUnknownSessions = Sets.difference(runningSessions, aliveSessions);

    if (runningPartitionsWithUnknownSessions.isEmpty()) {
      return runningPartitionsWithUnknownSessions;
    }

    log.debug("Checking if dead sessions in partitions of run [{}] are not belonging to different service", runId);
    Set<String> allAliveSessions = allAliveSessionsSupplier.get();

    final Set<String> unknownSessions = runningPartitionsWithUnknownSessions.stream()
        .filter(unknownSessionId -> !allAliveSessions.contains(unknownSessionId))
        .collect(Collectors.toSet());

    // Partition ids are looked up only for logging, and only when info logging is on, since it
    // reads all partitions of the run.
    if (log.isInfoEnabled() && !unknownSessions.isEmpty()) {
      Multimap<String, String> unknownSessionsPartitionIdMap = getPartitionIdsPerSession(tools, runId, unknownSessions);
      for (String unknownSession : unknownSessions) {
        log.info("Found partitions {} of run [{}] belonging to unknown session [{}]", unknownSessionsPartitionIdMap.get(unknownSession), runId, unknownSession);
      }
    }

    return unknownSessions;
  }

  private Multimap<String, String> getPartitionIdsPerSession(PublicAPI tools, String runId, Set<String> sessions) {
    Multimap<String, String> partitionIdsPerSession = HashMultimap.create();
    // Null partitions are skipped; each session maps to the values from
    // getValuesOrEmptyPlaceholder of its partitions.
    partitionPersistence.getForRun(tools, runId)
        .filter(candidate -> candidate != null && sessions.contains((candidate).getSessionId()))
        .await(tools)
        .forEach((partition) -> partitionIdsPerSession.put(partition.getSessionId(), partition.getValuesOrEmptyPlaceholder()));

    return partitionIdsPerSession;
  }

  /**
   * Re-reads the stored list so entries written since this pulse started are kept when saving,
   * then copies every stored entry into the pulse's shared list so later runs in this pulse
   * exclude them too. The store is written only if at least one new session was added.
   */
  private void blacklistNodes(List<String> unaccepted, BlacklistedNodesList currentBlacklistedNodesList) throws KeyValueStoreException {
    Instant now = executionTracker.now();
    BlacklistedNodesList blackListedNodesInDb = BlacklistedNodesList.get(keyValueStore);
    boolean updated = false;
    for (String sessionId : unaccepted) {
      updated |= blackListedNodesInDb.blacklistNode(now, sessionId);
    }

    for (BlacklistedNodesList.BlacklistedNode blacklistedNode : blackListedNodesInDb.getBlackListedNodes()) {
      currentBlacklistedNodesList.blacklistNode(Instant.ofEpochMilli(blacklistedNode.getTimestamp()), blacklistedNode.getSessionId());
    }

    if (updated) {
      blackListedNodesInDb.save(keyValueStore);
    }
  }

  private List<String> getBlackListedSessions(BlacklistedNodesList blacklistedNodesList) {
    return blacklistedNodesList.getBlackListedNodes().stream()
        .map(BlacklistedNodesList.BlacklistedNode::getSessionId)
        .collect(Collectors.toList());
  }

  /**
   * A session missing from this instance's functional nodes counts as dead only if it is also
   * absent from the cluster-wide alive set; the returned set is a Guava view over the two inputs.
   */
  private Set<String> getDeadAssignedSessions(Assignment assignment, DataFlowServiceInstance serviceInstance, Supplier<Set<String>> allAliveSessionsSupplier) {
    final Set<String> aliveServiceSessions = serviceInstance.getDeployment().getFunctionalServerNodes()
        .stream()
        .map(MemberInfo::getSessionId).collect(Collectors.toSet());

    final Set<String> deadSessionsInAssignment = assignment.getSessionAssignments().keySet().stream()
        .filter(sessionId -> !aliveServiceSessions.contains(sessionId))
        .collect(Collectors.toSet());
    if (!deadSessionsInAssignment.isEmpty()) {

      log.debug("Checking if dead sessions in assignment {} of run [{}] are not belonging to different service", deadSessionsInAssignment, assignment.getRunId());
      Set<String> allAliveSessions = allAliveSessionsSupplier.get();

      // sessions that are alive in another service instance are not dead
      Set<String> deadSessions = Sets.difference(deadSessionsInAssignment, allAliveSessions);
      if (!deadSessions.isEmpty()) {
        log.warn("Sessions {} assigned for partitions in run [{}] is no longer alive", deadSessions, assignment.getRunId());
      }

      return deadSessions;
    }

    return deadSessionsInAssignment;
  }

  /**
   * Returns this instance's functional nodes that are neither blacklisted nor present in the
   * assignment, logging each one.
   */
  private List<String> getNodesWithoutAssignedPartitions(List<String> blackListedNodes, DataFlowServiceInstance serviceInstance, Assignment assignment) {
    return serviceInstance.getDeployment().getFunctionalServerNodes().stream()
        .map(MemberInfo::getSessionId)
        .filter(nodeSessionId -> {
          if (!blackListedNodes.contains(nodeSessionId) && !assignment.getSessionAssignments().containsKey(nodeSessionId)) {
            log.info("Node [{}] in service instance [{}] does not have any partitions assigned for run [{}]", nodeSessionId, serviceInstance.getConfiguration().getDataFlowServiceInstanceName(),
                assignment.getRunId());
            return true;
          }
          return false;
        }).collect(Collectors.toList());
  }

  /**
   * Sums partitions over all thread assignments per session; for example a session with threads
   * [[p1],[p2]] has 2, which is more than 1, so the result is true, while every session holding at
   * most one partition gives false.
   */
  private boolean areTherePartitionsToAssign(Assignment assignment) {
    return assignment.getSessionAssignments().values().stream()
        .map(Assignment.SessionAssignment::getThreadAssignments)
        .mapToInt(threadAssignments -> threadAssignments.stream().mapToInt(List::size).sum())
        .anyMatch(assignedPartitionsPerNode -> assignedPartitionsPerNode > 1);
  }

  /**
   * Running sessions are sorted so the warning text is identical across pulses, which lets
   * addWarningAsLast recognise it as a repeat.
   */
  private boolean hasStillAliveSessionsRunningPartitions(PublicAPI tools, String runId, DataFlowServiceInstance serviceInstance) {
    List<String> aliveSessions = serviceInstance.getDeployment().getFunctionalServerNodes().stream()
        .map(MemberInfo::getSessionId)
        .collect(Collectors.toList());
    List<String> runningAliveSessions = partitionPersistence.getAssignedRunningSessions(tools, runId).stream()
        .filter(aliveSessions::contains)
        .sorted()
        .collect(Collectors.toList());

    if (runningAliveSessions.isEmpty()) {
      log.info("No alive session found running partitions of run [{}]", runId);
      return false;
    }
    String warningMessage = String.format("Alive nodes are still processing partitions, waiting until %s finalized their partitions", runningAliveSessions);
    addWarningAsLast(tools, runId, warningMessage);

    return true;
  }

  /**
   * A warning is added only if its message differs from the last stored warning, so repeated
   * pulses do not stack identical warnings; with no runtime data for the run nothing is logged or
   * stored.
   */
  private void addWarningAsLast(PublicAPI tools, String runId, String warningMessage) {
    Optional<RuntimeData> runtimeData = runtimeDataPersistence.getForRun(tools, runId);

    if (runtimeData.isPresent()) {
      log.info(warningMessage);

      Warning newWarning = new Warning(warningMessage);
      List<Warning> warnings = runtimeData.get().getWarnings();
      boolean isExistingWarning = !warnings.isEmpty() && newWarning.getMessage().equals(warnings.get(warnings.size() - 1).getMessage());
      if (!isExistingWarning) {
        RuntimeData warningData = RuntimeData.newBuilder(runtimeData.get())
            .addWarning(newWarning)
            .build();

        runtimeDataPersistence.compareAndSwap(tools, warningData, "pyAdditionalData");
      }
    }
  }

  private boolean timeExceeded(Assignment assignment) {
    return timeExceeded(assignment.getLastUpdateTime());
  }

  /**
   * Strictly greater than: an update exactly 15 minutes ago is not exceeded, while one 15 minutes
   * and 1 second ago is.
   */
  private boolean timeExceeded(Instant updateTime) {
    return (Duration.between(updateTime, executionTracker.now()).compareTo(MAX_ACCEPT_TIME)) > 0;
  }

}
