/*
 * Periodic pulse task that advances data flow runs sitting in READY, PENDING_PICKUP or
 * PENDING_ASSIGNMENT. On each execution it queries the stored runs of the three listed run types
 * in those states and hands each run to the handler for its state. That handler uses the run's
 * intention, its distinct partition statuses and whether nodes and sessions are alive to decide
 * whether to swap in a new state through the shared state updater. A successful swap is followed
 * by notifying the task that acts on the new stored state, while an unsuccessful one calls
 * hurryUpTask instead.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence.SwapResult;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state transition task is responsible for running the state transitions of runs in one of the following states:
 * {@link RunState#READY}, {@link RunState#PENDING_PICKUP} and {@link RunState#PENDING_ASSIGNMENT}
 */
public class StateTransitionTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(StateTransitionTask.class);

    public static final String NAME = "StateTransitionTask";
    /**
     * Period reported through getInterval.
     */
    public static final Duration INTERVAL = Duration.ofSeconds(10);


    /**
     * Performs every state swap in this class; its SwapResult tells whether the swap took effect
     * and carries the run data current after it.
     */
    private final PulseTask.StateUpdater stateUpdater;
    private final RunPersistence runPersistence;
    private final PartitionPersistence partitionPersistence;
    private final TaskDispatcher taskDispatcher;
    /**
     * Source of service instances, used to judge whether server nodes and sessions are alive.
     */
    private final ServiceInstanceSupplier instanceSupplier;


    @Inject
    StateTransitionTask(TaskParameters parameters) {
        // Name and execution tracker go to the base pulse task; the remaining collaborators all
        // come from the same TaskParameters.
        super(NAME, parameters.getExecutionTracker());
        this.stateUpdater = parameters.getStateUpdater();
        this.runPersistence = parameters.getRunPersistence();
        this.partitionPersistence = parameters.getPartitionPersistence();
        this.taskDispatcher = parameters.getTaskDispatcher();
        this.instanceSupplier = parameters.getInstanceSupplier();
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        log.info("Handling state transitions of runs in states pending-pickup and ready");
        // Run types outside the three listed, and runs in any other state, are never seen by this
        // task.
        runPersistence.queryRuns().withRunTypes(RuntimeData.RunType.RESUMABLE_STREAMABLE,
                        RuntimeData.RunType.RESUMABLE_BATCH, RuntimeData.RunType.NON_RESUMABLE_BATCH)
                .withRunStates(RunState.READY, RunState.PENDING_PICKUP, RunState.PENDING_ASSIGNMENT).getRuns()
                .subscribe(tools, new DataFlowRunSubscriber<>(getName(), this.taskDispatcher) {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunInternal next) {
                        // Stays null when the handler decided not to move the run, in which case
                        // nothing is dispatched.
                        RuntimeDataPersistence.SwapResult result;
                        if (next.getState() == RunState.READY) {
                            result = handleRunInReadyState(tools, next);
                        } else if (next.getState() == RunState.PENDING_PICKUP) {
                            result = handleRunInPendingPickupState(tools, next);
                        } else {
                            // The query only returns the three states, so any run that is neither
                            // READY nor PENDING_PICKUP is PENDING_ASSIGNMENT here.
                            result = handleRunInPendingAssignmentState(tools, next);
                        }
                        // A failed swap skips dispatching and calls hurryUpTask; a successful one
                        // with current run data notifies the task for the state that was actually
                        // stored.
                        if (result != null && !result.isSuccessful()) {
                            hurryUpTask();
                        } else if (result != null && result.getCurrentRunData().isPresent()) {
                            dispatchNextTask(next, result.getCurrentRunData().get());
                        }
                    }
                });
    }

    /**
     * Moves a pending-assignment run to PENDING_NODES only when no server node of its service
     * instance is alive and none of its assigned running sessions is alive; otherwise returns null
     * and leaves the state unchanged.
     */
    private SwapResult handleRunInPendingAssignmentState(PublicAPI tools, DataFlowRunInternal run) {
        boolean hasAliveServerNodes =
                ServiceUtils.hasAliveServerNodes(instanceSupplier.getAll(), run.getServiceInstanceName());
        // Short-circuit: the session lookup against partition persistence only runs when no alive
        // server node was found.
        if (!hasAliveServerNodes && !hasAliveRunningSessions(tools, run.getRunId())) {
            // neither alive server nodes nor alive sessions running partitions, so the run waits for nodes
            return stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_NODES,
                    EventDescription.of(getClass(), "No nodes available to assign partitions to"));
        }
        return null;
    }

    /**
     * True when at least one session recorded as running a partition of the run is also among the
     * alive sessions; an empty list of assigned sessions gives false.
     */
    private boolean hasAliveRunningSessions(PublicAPI tools, String runId) {
        Set<String> allAliveSessions = ServiceUtils.getAllAliveSessions(instanceSupplier);
        return this.partitionPersistence.getAssignedRunningSessions(tools, runId).stream()
                .anyMatch(allAliveSessions::contains);
    }


    /**
     * Chooses the follow-up from the stored state: a not-yet-finalized run in PENDING_FINALIZATION
     * is handed to its own service instance, one in another finalization state goes to the local
     * finalizer, PENDING_ASSIGNMENT triggers local partition assignment, and any other state such
     * as STOPPED or PENDING_NODES dispatches nothing.
     */
    private void dispatchNextTask(DataFlowRunInternal next, RuntimeData runtimeData) {
        if (runtimeData.getState() == RunState.PENDING_FINALIZATION) {
            if (runtimeData.getFinalizationState() == RuntimeData.FinalizationState.NOT_FINALIZED) {
                taskDispatcher.notifyInstance(next.getServiceInstanceName(), "RunFinalizationTask");
            } else {
                taskDispatcher.notifyLocal("FinalizeRunsTask");
            }
        } else if (runtimeData.getState() == RunState.PENDING_ASSIGNMENT) {
            taskDispatcher.notifyLocal("AssignPartitionsTask");
        }
    }

    /**
     * Intentions are checked in the order FAIL, UPDATE, STOP. FAIL and STOP need every partition
     * to be out of a running status, while UPDATE on a streamable run moves on even with running
     * partitions. For example, FAIL with one running partition returns null, and the run stays
     * READY until a later pulse finds none running. Without an intention, only batch runs are
     * checked for completion.
     */
    private RuntimeDataPersistence.SwapResult handleRunInReadyState(PublicAPI tools, DataFlowRunInternal run) {
        SwapResult swapResult = null;
        Optional<Intention> runIntention = run.getIntention();
        // Fetched for every ready run, even streamable runs without an intention that end up
        // unchanged.
        List<JobStatus> partitionStates = partitionPersistence.getDistinctStatuses(tools, run.getRunId());
        if (runIntention.isPresent()) {
            boolean hasRunningPartitions = partitionStates.stream().anyMatch(JobStatus::isRunning);
            Intention runIntent = runIntention.get();
            if (runIntent == Intention.FAIL && !hasRunningPartitions) {
                log.info("Finalizing run [{}] with fail action without running partitions", run.getRunId());
                swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_FINALIZATION,
                        EventDescription.of(getClass(), "Finalizing run with fail action"));
            } else if (runIntent == Intention.UPDATE && run.isStreamable()) {
                log.info("Updated run options of streamable run [{}], moving to pending assignment to pickup changes",
                        run.getRunId());
                swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT,
                        EventDescription.of(getClass(), "Run options updated of stream run"));
            } else if (runIntent == Intention.STOP && !hasRunningPartitions) {
                log.info("Stopping run [{}] with stop action and without running partitions.", run.getRunId());
                swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.STOPPED,
                        EventDescription.of(getClass(), "Run stopped"));
            }
        } else if (run.isBatch()) {
            swapResult = handleReadyBatchRunFinalization(tools, run, partitionStates);
        }
        return swapResult;
    }

    private RuntimeDataPersistence.SwapResult handleReadyBatchRunFinalization(PublicAPI tools, DataFlowRunInternal run,
                                                                              List<JobStatus> partitionStates) {
        SwapResult swapResult = null;
        // A resumable run finalizes only when every distinct status is COMPLETED or FAILED. For
        // example, [COMPLETED, FAILED] qualifies, but any other status, even one that isEndState
        // accepts, keeps the run READY; a non-resumable run needs only isEndState for each status.
        // An empty status list passes allMatch, so a batch run with no partition statuses is
        // finalized.
        if ((run.isResumable() && partitionStates.stream()
                .allMatch(status -> status == JobStatus.COMPLETED || status == JobStatus.FAILED)) || ( !run.isResumable() && partitionStates.stream().allMatch(JobStatus::isEndState) )) {
            log.info("Finalizing run [{}] with all partitions in end state.", run.getRunId());
            swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_FINALIZATION,
                    EventDescription.of(getClass(), "Finalizing completed run"));
        }
        return swapResult;
    }

    /**
     * Only STOP and streamable UPDATE intentions move a pending-pickup run; FAIL, an UPDATE on a
     * non-streamable run, or no intention returns null and the run keeps waiting.
     */
    private RuntimeDataPersistence.SwapResult handleRunInPendingPickupState(PublicAPI tools, DataFlowRunInternal run) {
        SwapResult swapResult = null;
        Optional<Intention> runIntention = run.getIntention();
        if (runIntention.isPresent()) {
            Intention intent = runIntention.get();
            if (intent == Intention.STOP) {
                // Queried only for STOP, the sole branch here that depends on partition statuses.
                List<JobStatus> partitionStates = partitionPersistence.getDistinctStatuses(tools, run.getRunId());
                if (partitionStates.stream().anyMatch(JobStatus::isRunning)) {
                    log.info("Not all partitions are in end state, cannot stop run [{}] in pending-pickup state",
                            run.getRunId());
                    // Returning null leaves the run in PENDING_PICKUP, so the stop is attempted
                    // again on a later execution.
                    return null;
                }
                log.info("Stopped run [{}] in pending pickup state with stop action", run.getRunId());
                swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.STOPPED,
                        EventDescription.of(getClass(), "Run requested to stop while waiting for pickup"));
            } else if (intent == Intention.UPDATE && run.isStreamable()) {
                log.info("Updated streamable run [{}] in pending pickup state with update action", run.getRunId());
                swapResult = stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT,
                        EventDescription.of(getClass(), "Run options updated of stream run"));
            }
        }
        return swapResult;
    }
}
