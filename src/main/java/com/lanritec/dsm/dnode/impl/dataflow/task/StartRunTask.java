/*
 * Starts data flow runs, either by creating a new run or by reactivating an existing run that
 * ended as STOPPED or FAILED. startRun enriches the config, creates the work object, and then
 * looks up runtime data for its id. A new run gets freshly inserted runtime data, events, and
 * usually a leader node check. An existing run goes through state and resumability checks. It is
 * then either re-initialized, when initialization never completed, or moved to PENDING_NODES with
 * one compare-and-swap. Every failure inside startRun reaches the caller as a
 * DataFlowActivationException.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowActivationException;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.exception.WorkItemInProgressException;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartRunTask {
    private static final Logger log = LoggerFactory.getLogger(StartRunTask.class);

    private final RuntimeDataPersistence runtimeDataPersistence;
    private final RunPersistence runPersistence;
    private final PartitionPersistence partitionPersistence;
    private final DataFlowRunFactory dataFlowRunFactory;
    private final DataFlowEventListener eventListener;
    private final TaskDispatcherFactory taskDispatcherFactory;

    @Inject
    public StartRunTask(RunPersistence runPersistence, RuntimeDataPersistence runtimeDataPersistence, PartitionPersistence partitionPersistence,
                        DataFlowRunFactory dataFlowRunFactory, DataFlowEventListener eventListener, TaskDispatcherFactory taskDispatcherFactory) {
        this.runtimeDataPersistence = runtimeDataPersistence;
        this.runPersistence = runPersistence;
        this.partitionPersistence = partitionPersistence;
        this.dataFlowRunFactory = dataFlowRunFactory;
        this.eventListener = eventListener;
        this.taskDispatcherFactory = taskDispatcherFactory;
    }

    /**
     * Start a run by its id.
     * @param runId the run id to start.
     *
     * @return the started run
     */
    public DataFlowRun startRunById(PublicAPI tools, String runId) {
        // This exception is thrown before startRun's try block, so it is not wrapped in
        // DataFlowActivationException.
        DataFlowRunConfig runConfig = runPersistence.getRunConfig(tools, runId).orNull();
        if (runConfig == null) {
            throw new IllegalStateException(String.format("Cannot start non-existing run [%s]", runId));
        }
        return startRun(tools, runConfig);
    }

    /**
     * Start a new run in the cluster, or an existing run that is in an end state.
     *
     * @param runConfig the data flow run config
     * @return the actual data flow run.
     */
    public DataFlowRun startRun(PublicAPI tools, DataFlowRunConfig runConfig) {
        // Everything thrown inside, including the precondition and swap exceptions from
        // startExistingRun, is rethrown as DataFlowActivationException with the original as its
        // cause.
        try {
            // The enriched copy feeds the work object factory and the new-run insert; the
            // existing-run branch receives the caller's runConfig.
            DataFlowRunConfig newRunConfig = DataFlowRunConfig.builder(runConfig).tryEnrichWithUserId(tools)
                    .tryEnrichWithDefaultResiliencePage(tools)
                    .ignoreUpdateHandler().build();
            RuntimeData.RunType runType = RuntimeData.getRunType(newRunConfig);

            // create the work object first; if this fails, no run time data object is inserted
            DataFlowRun dataFlowRun = dataFlowRunFactory.from(tools, newRunConfig, runType);
            // The run id comes from the created work object, and runtime data is looked up by that
            // id.
            String runId = dataFlowRun.getId();
            log.info("Created data flow work object for run [{}] with type [{}]", runId, runType);

            // try get existing run
            Optional<RuntimeData> runtimeData = runtimeDataPersistence.getForRun(tools, runId);

            // With no stored runtime data, the run is new: it is inserted, a PENDING_NODES
            // transition and an ASSIGN_RESOURCES intent are published, and then the leader may be
            // notified.
            if (!runtimeData.isPresent()) {
                // new run
                RuntimeData insertedRunTimeData = createRunTimeDataForRunAndInsert(tools, dataFlowRun.getConfig(), runType);
                eventListener.handleEventAsync(createDataFlowRunStatusTransitionMessage(insertedRunTimeData, RunState.PENDING_NODES, "Triggering new run via API call"));
                eventListener.handleEventAsync(new IntentChangedMessage(runId, Intention.ASSIGN_RESOURCES, EventDescription.of(getClass(), "Waiting for resources")));
                // single case runs are not dispatched to the leader
                if (runType != RuntimeData.RunType.SINGLE_CASE) {
                    dispatchLeaderTask("CheckNodeAvailabilityTask");
                }
            } else {
                // An existing run returns the same work object once the state update succeeds; any
                // failure in between throws instead.
                startExistingRun(tools, runtimeData.get(), runConfig);
            }
            return dataFlowRun;
        } catch (Throwable t) {
            throw new DataFlowActivationException("Could not start run " + runConfig, t);
        }
    }

    /**
     * Start an existing run again by resetting its conditions and requesting node assignment.
     *
     * @param tools scoped public api
     * @param runTimeData runtimedata
     * @param runConfig the data flow run config of the run time data.
     */
    private void startExistingRun(PublicAPI tools, RuntimeData runTimeData, DataFlowRunConfig runConfig) {
        String runId = runTimeData.getRunId();
        RuntimeData.RunType runType = runTimeData.getRunType();
        RunState currentState = runTimeData.getState();

        // pre-conditions: allow only to start end states (FAILED/STOPPED)
        // iow, the run must not be completed/active whatsoever.
        if (!currentState.isEndState()) {
            // Checks run in order. A state that is not an end state raises
            // WorkItemInProgressException. COMPLETED or COMPLETED_WITH_FAILURES is rejected with a
            // hint to restart. Any end state other than STOPPED or FAILED is rejected last.
            throw new WorkItemInProgressException(String.format("Cannot start run [%s] as it is not in end state [%s]", runId, currentState));
        }
        if (currentState == RunState.COMPLETED || currentState == RunState.COMPLETED_WITH_FAILURES) {
            throw new IllegalStateException(String.format("Cannot start run [%s] in a finalized state [%s]. Use restart instead.", runId, currentState));
        }
        if (currentState != RunState.STOPPED && currentState != RunState.FAILED) {
            throw new IllegalStateException(String.format("Cannot start run [%s] in state [%s]", runId, currentState));
        }

        // a non-resumable run may only start again if it failed without an intention or was stopped while idle
        if (!runType.isResumable() && (currentState != RunState.FAILED || runTimeData.getIntention().isPresent())
                && (currentState != RunState.STOPPED || runTimeData.getIntention().orElse(Intention.STOP) != Intention.IDLE)) {
            // Example: a non-resumable STOPPED run with intention STOP, or with no intention,
            // which defaults to STOP here, fails both allowances and throws. The same run with
            // intention IDLE passes.
            throw new IllegalStateException(String.format("Cannot start run [%s] as it is not resumable", runId));
        }

        // When initialization never completed, the helper does its own swap, events and dispatch.
        // The steps below, including finalization reset and partition clearing, are then skipped.
        if (handleRunWithUnfinishedPreActivity(tools, runTimeData, runConfig)) return;

        log.info("Starting failed or stopped run [{}]", runId);

        RuntimeData updatedRunTimeData = RuntimeData.newBuilder(runTimeData)
                .withState(RunState.PENDING_NODES)
                .withIntention(Intention.ASSIGN_RESOURCES)
                .checkedResourceAvailability(false)
                .clearError()
                .build();
        // Only a FAILED run has its finalization state recomputed from the post activity and its
        // finalization node emptied; a STOPPED run keeps both.
        if (currentState == RunState.FAILED) {
            boolean hasPostActivity = hasActivityConfigured(runConfig.getPostActivity().orNull());
            updatedRunTimeData = RuntimeData.newBuilder(updatedRunTimeData)
                    .withFinalizationState(hasPostActivity ? RuntimeData.FinalizationState.NOT_FINALIZED : RuntimeData.FinalizationState.NO_OP)
                    .withFinalizationNode("")
                    .build();
        }
        // For resumable runs, unfinished assigned sessions are reset to NEW before the swap, so
        // this happens even if the swap then fails.
        if (runType.isResumable()) {
            partitionPersistence.clearUnfinishedAssignedSessions(tools, runId, JobStatus.NEW, EventDescription.of(getClass(), "Preparing partitions for start"));
        }
        // Only these fields are swapped, so initialization state and activation time keep their
        // stored values. A failed swap throws ConcurrentModificationException, which startRun
        // wraps.
        RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, updatedRunTimeData,
                "pyFinalizationNode", "pyFinalizationStatus", "pyState", "pyIntention", "pyCheckedForResources", "pyAdditionalData");
        if (!swapResult.isSuccessful()) {
            throw new ConcurrentModificationException(String.format("Could not update run [%s]", runId));
        }
        eventListener.handleEventAsync(createDataFlowRunStatusTransitionMessage(updatedRunTimeData, RunState.PENDING_NODES, "Triggering existing run via API call"));
        eventListener.handleEventAsync(new IntentChangedMessage(runId, Intention.ASSIGN_RESOURCES, EventDescription.of(getClass(), "Waiting for resources")));
        dispatchLeaderTask("CheckNodeAvailabilityTask");
    }

    /**
     * Returns true when it has fully handled the start, which is when the initialization state is
     * anything but COMPLETED; otherwise it returns false and changes nothing.
     */
    private boolean handleRunWithUnfinishedPreActivity(PublicAPI tools, RuntimeData runTimeData, DataFlowRunConfig runConfig) {
        if (runTimeData.getInitializationState() != RuntimeData.InitializationState.COMPLETED) {
            // initialization did not complete, so the pre activity may need to run again

            boolean hasPreActivity = hasActivityConfigured(runConfig.getPreActivity().orNull());

            // The stored activation time is kept, and the current date is used only when none is
            // set. Initialization restarts at UNINITIALIZED with a pre activity, otherwise at
            // PREPARING_PARTITIONS.
            RuntimeData newRuntimeData = RuntimeData.newBuilder(runTimeData)
                    .withState(RunState.PENDING_NODES)
                    .withIntention(Intention.ASSIGN_RESOURCES)
                    .withInitializationState(hasPreActivity ? RuntimeData.InitializationState.UNINITIALIZED : RuntimeData.InitializationState.PREPARING_PARTITIONS)
                    .withInitializationNode("")
                    .withActivationTime(runTimeData.getActivationTime().orElse(new Date()))
                    .clearError()
                    .checkedResourceAvailability(false)
                    .build();

            RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, newRuntimeData,
                "pyInitializationStatus", "pyInitializationNode", "pyState", "pyIntention", "pyCheckedForResources", "pyAdditionalData", "pyActivationTime");
            if (!swapResult.isSuccessful()) {
                // Unlike startExistingRun, a failed swap here raises IllegalStateException.
                throw new IllegalStateException(String.format("Could not update run [%s]", runTimeData.getRunId()));
            }

            // The transition event is built from the runtime data as read before the update, so
            // its previous state is the stored one.
            eventListener.handleEventAsync(createDataFlowRunStatusTransitionMessage(runTimeData,
                    RunState.PENDING_NODES,
                    "Starting previously stopped initializing run via API call"));
            eventListener.handleEventAsync(new IntentChangedMessage(runTimeData.getRunId(), Intention.ASSIGN_RESOURCES, EventDescription.of(getClass(), "Run has to reassign resources")));
            dispatchLeaderTask("CheckNodeAvailabilityTask");

            return true;
        }
        return false;
    }

    /**
     * The runtime data built from the config and run type gets the current date as activation time
     * before insertion; the inserted object is returned for the transition event.
     */
    private RuntimeData createRunTimeDataForRunAndInsert(PublicAPI tools, DataFlowRunConfig runConfig, RuntimeData.RunType runType) {
        RuntimeData runtimeData = RuntimeData.newBuilder(RuntimeData.from(runConfig, runType))
                .withActivationTime(new Date())
                .build();
        runtimeDataPersistence.insert(tools, runtimeData);
        return runtimeData;
    }

    /**
     * A null config, or an activity name that is null, empty or whitespace only, counts as no
     * activity configured.
     */
    private boolean hasActivityConfigured(ActivityRunConfig activityRunConfig) {
        if (activityRunConfig == null) {
            return false;
        }
        return StringUtils.isNotBlank(activityRunConfig.getActivityName());
    }

    /**
     * An absent previous state is passed as null for the from-state of the transition.
     */
    private RunStatusTransitionMessage createDataFlowRunStatusTransitionMessage(RuntimeData runtimeData, RunState newRunState, String reason) {
        return new RunStatusTransitionMessage(runtimeData.getRunId(), runtimeData.getPreviousState().orElse(null), newRunState, StartRunTask.class.getSimpleName(), reason);
    }

    /**
     * Each call creates a new dispatcher, registers the single leader task, and sends it with
     * dispatch().
     */
    private void dispatchLeaderTask(String task) {
        TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
        taskDispatcher.notifyLeader(task);
        taskDispatcher.dispatch();
    }

}
