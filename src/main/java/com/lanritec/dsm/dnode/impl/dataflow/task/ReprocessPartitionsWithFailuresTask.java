package com.lanritec.dsm.dnode.impl.dataflow.task;

import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resubmits a run that finished with failures, so its failed partitions are processed again. It
 * checks that the run exists, is in COMPLETED_WITH_FAILURES and has a stored config, and resubmits
 * partitions through the resumable or non-resumable path. It then resets the runtime data to
 * PENDING_NODES with the ASSIGN_RESOURCES intention through a compare-and-swap. Only after a
 * successful swap does it wake the leader's availability check and publish lifecycle events; each
 * outcome is reported as a Response code.
 */
public class ReprocessPartitionsWithFailuresTask {

    private static final Logger log = LoggerFactory.getLogger(ReprocessPartitionsWithFailuresTask.class);

    private final RunPersistence runPersistence;
    private final RuntimeDataPersistence runtimeDataPersistence;
    private final PartitionPersistence partitionPersistence;
    private final TaskDispatcherFactory taskDispatcherFactory;
    private final DataFlowEventListener eventListener;

    @Inject
    public ReprocessPartitionsWithFailuresTask(
            RunPersistence runPersistence,
            RuntimeDataPersistence runtimeDataPersistence,
            PartitionPersistence partitionPersistence,
            DataFlowEventListener eventListener,
            TaskDispatcherFactory taskDispatcherFactory) {
        this.runPersistence = runPersistence;
        this.runtimeDataPersistence = runtimeDataPersistence;
        this.partitionPersistence = partitionPersistence;
        this.taskDispatcherFactory = taskDispatcherFactory;
        this.eventListener = eventListener;
    }

    /**
     * Checks come in a fixed order: missing runtime data and missing config both give
     * NONEXISTENT_RUN, and a wrong state gives INVALID_STATE. All three return before anything is
     * changed.
     */
    public Response reprocessPartitionsWithFailures(PublicAPI tools, String runId) {
        Optional<RuntimeData> runtimeDataOpt = runtimeDataPersistence.getForRun(tools, runId);
        if (!runtimeDataOpt.isPresent()) {
            log.warn("Run [{}] cannot be resubmitted as it does not exists", runId);
            return Response.NONEXISTENT_RUN;
        }

        RuntimeData runtimeData = runtimeDataOpt.get();
        RunState runState = runtimeData.getState();
        if (runState != RunState.COMPLETED_WITH_FAILURES) {
            log.warn("Can only resubmit runs [{}] with completed with failures state but was in [{}] state.", runId, runState);
            return Response.INVALID_STATE;
        }

        DataFlowRunConfig runConfig = runPersistence.getRunConfig(tools, runId).orNull();
        if (runConfig == null) {
            log.warn("Run configuration for run [{}] does not exists.", runId);
            return Response.NONEXISTENT_RUN;
        }

        EventDescription description;

        // The run type picks the resubmission path; partitions are resubmitted before the
        // runtime-data swap, and a later RETRY result does not undo this step.
        if (runtimeData.getRunType().isResumable()) {
            description = EventDescription.of(getClass(), "Reprocessing failed partitions of resumable run");
            partitionPersistence.resubmitResumableRun(tools, runId, description);
        } else {
            description = EventDescription.of(getClass(), "Reprocessing failed partitions of non-resumable run");
            partitionPersistence.resubmitNonResumableRun(tools, runId, description);
        }

        // Finalization is only needed when a post-activity with a non-blank name exists. For
        // example, a name of "  " gives NO_OP, while "Notify" gives NOT_FINALIZED.
        boolean hasPostActivityConfigured = hasActivityConfigured(runConfig.getPostActivity().orNull());
        // Starts from the stored record, then clears the finalization node, the error count, the
        // error and the resource-check flag, so the run re-enters resource assignment with no
        // leftover failure data.
        RuntimeData runtimeDataWithoutErrors = RuntimeData.newBuilder(runtimeData)
                .withState(RunState.PENDING_NODES)
                .withIntention(Intention.ASSIGN_RESOURCES)
                .withFinalizationState(hasPostActivityConfigured ? RuntimeData.FinalizationState.NOT_FINALIZED : RuntimeData.FinalizationState.NO_OP)
                .withFinalizationNode("")
                .withErrorCount(0)
                .clearError()
                .checkedResourceAvailability(false)
                .build();

        // Only the listed fields are written. An unsuccessful swap returns RETRY, with no dispatch
        // and no events.
        RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools,
                runtimeDataWithoutErrors,
                "pyState",
                "pyFinalizationStatus",
                "pyFinalizationNode",
                "pyErrorCount",
                "pyCheckedForResources",
                "pyAdditionalData");

        if (!swapResult.isSuccessful()) {
            return Response.RETRY;
        }

        // Dispatch happens only after the new state is stored, so the leader's availability check
        // sees PENDING_NODES.
        TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
        taskDispatcher.notifyLeader("CheckNodeAvailabilityTask");
        taskDispatcher.dispatch();

        // A missing previous state is passed on as null.
        logLifecycleEvent(runId, runtimeDataWithoutErrors.getPreviousState().orElse(null), runtimeDataWithoutErrors.getState(), description);
        return Response.SUCCESS;
    }

    /**
     * Publishes two asynchronous events: the state transition, carrying the originator and reason
     * from the description, then the intention change to ASSIGN_RESOURCES.
     */
    private void logLifecycleEvent(String runId, RunState oldState, RunState newState, EventDescription description) {
        String originator = description.getOriginatorClass();
        RunStatusTransitionMessage runStatusTransitionMessage = new RunStatusTransitionMessage(runId, oldState, newState, originator, description.getReason());
            eventListener.handleEventAsync(runStatusTransitionMessage);

        eventListener.handleEventAsync(new IntentChangedMessage(runId, Intention.ASSIGN_RESOURCES, EventDescription.of(getClass(), "Waiting for resources to reprocessing partitions")));
    }

    /**
     * A null config or a blank activity name both count as no activity.
     */
    private boolean hasActivityConfigured(ActivityRunConfig activityRunConfig) {
        if (activityRunConfig == null) {
            return false;
        }
        return StringUtils.isNotBlank(activityRunConfig.getActivityName());
    }
}
