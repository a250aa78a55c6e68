/*
 * Once a minute, this task finds batch and resumable-streamable runs in PENDING_INITIALIZATION and
 * decides each run's next state. handleRun checks in a fixed order: FAIL intention, then STOP
 * intention, then node availability, then initialization state. Every transition goes through
 * updateState, which first resets a COMPLETED finalization state with compare-and-swap and only
 * then calls stateUpdater. The reset value is NOT_FINALIZED if the run config names a post
 * activity, and NO_OP if it does not. The subscriber then notifies the task that handles the new
 * state, or hurries this task when a swap fails.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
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
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a leader pulse task registered under NAME. It shares persistence, the state updater and
 * the dispatcher through TaskParameters.
 */
public class InitializeNewRunsTask extends PulseTask.BasicPulseTask {
    private static final Logger log = LoggerFactory.getLogger(InitializeNewRunsTask.class);
    public static final String NAME = "InitializeNewRunsTask";
    /**
     * This is the regular period between executions. A failed swap asks for an earlier run through
     * hurryUpTask.
     */
    public static final Duration INTERVAL = Duration.ofMinutes(1);

    private final RunPersistence runPersistence;
    private final RuntimeDataPersistence runtimeDataPersistence;
    private final PulseTask.StateUpdater stateUpdater;
    private final ServiceInstanceSupplier instanceSupplier;
    private final TaskDispatcher taskDispatcher;

    @Inject
    InitializeNewRunsTask(TaskParameters parameters) {
        super(NAME, parameters.getExecutionTracker());
        stateUpdater = parameters.getStateUpdater();
        instanceSupplier = parameters.getInstanceSupplier();
        runPersistence = parameters.getRunPersistence();
        runtimeDataPersistence = parameters.getRuntimePersistence();
        taskDispatcher = parameters.getTaskDispatcher();
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        runPersistence.queryRuns()
                .withRunTypes(RuntimeData.RunType.RESUMABLE_BATCH, RuntimeData.RunType.NON_RESUMABLE_BATCH, RuntimeData.RunType.RESUMABLE_STREAMABLE)
                .withRunStates(RunState.PENDING_INITIALIZATION)
                .getRuns()
                .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunInternal next) {
                        // try to move the run to its next state
                        RuntimeDataPersistence.SwapResult swapResult = handleRun(tools, next);
                        // Null means handleRun found nothing to change yet, for example while
                        // initialization is still running with nodes alive.
                        if (swapResult != null) { // a state change was attempted
                            if (!swapResult.isSuccessful()) {
                                // if we couldn't make a change to the run we have a stall; alert our task for an earlier execution
                                hurryUpTask();
                            } else if (swapResult.getCurrentRunData().isPresent()) {
                                // depending on where the state is going, we proactively alert the next task to process
                                // our change faster if possible.
                                RunState state = swapResult.getCurrentRunData().get().getState();
                                // A READY batch run is picked up by the run's own service
                                // instance, so that instance is notified. PENDING_ASSIGNMENT is
                                // handled by AssignPartitionsTask on this node.
                                if (state == RunState.READY) {
                                    taskDispatcher.notifyInstance(next.getServiceInstanceName(), "PickupBatchTask");
                                } else if (state == RunState.PENDING_ASSIGNMENT) {
                                    taskDispatcher.notifyLocal("AssignPartitionsTask");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The order of checks matters. FAIL wins over everything. STOP wins over missing nodes.
     * Missing nodes win over a finished initialization, so a run whose initialization COMPLETED
     * still goes to PENDING_NODES when its service instance has no alive server nodes.
     */
    private RuntimeDataPersistence.SwapResult handleRun(PublicAPI tools, DataFlowRunInternal run) {
        Optional<Intention> intention = run.getIntention();
        if (intention.isPresent() && intention.get() == Intention.FAIL) {
            log.info("Initialization of run [{}] failed", run.getRunId());
            return updateState(tools, run.getRuntimeData(), RunState.FAILED, "Initialization failed");
        }
        else if (intention.isPresent() && intention.get() == Intention.STOP &&
                (run.getInitializationState() == RuntimeData.InitializationState.PREPARING_PARTITIONS
                        || run.getInitializationState() == RuntimeData.InitializationState.COMPLETED)) {
            // STOP is honoured only while partitions are being prepared or after initialization
            // completed. In any other initialization state, a STOP intention falls through to the
            // checks below.
            log.info("Requested to stop the run [{}]", run.getRunId());
            return updateState(tools, run.getRuntimeData(), RunState.STOPPED, "Stopping initializing run with stop intention");
        }
        else if (!ServiceUtils.hasAliveServerNodes(instanceSupplier.getAll(), run.getServiceInstanceName())) {
            log.info("[DataFlow.{}] not available to start run [{}]. Moving it to pending nodes.", run.getServiceInstanceName(), run.getRunId());
            return updateState(tools, run.getRuntimeData(), RunState.PENDING_NODES, "Cannot initialize run as no nodes are available");
        } else if (run.getInitializationState() == RuntimeData.InitializationState.COMPLETED) {
            // If the run is neither streamable nor batch, no branch applies and the method returns
            // null.
            if (run.isStreamable()) {
                log.info("streamable run [{}] for [DataFlow.{}] is ready for assignment.", run.getRunId(), run.getServiceInstanceName());
                return updateState(tools, run.getRuntimeData(), RunState.PENDING_ASSIGNMENT, "Stream run is ready for assignments");
            } else if (run.isBatch()) {
                log.info("batch run [{}] for [DataFlow.{}] is ready to process.", run.getRunId(), run.getServiceInstanceName());
                return updateState(tools, run.getRuntimeData(), RunState.READY, "Batch run is ready to process");
            }
        } else if (run.getInitializationState() == RuntimeData.InitializationState.FAILED) {
            log.info("preActivity failed to run on [{}].", run.getRunId());

            return updateState(tools, run.getRuntimeData(), RunState.FAILED, "Pre-activity failed to execute");
        } else if (run.getInitializationState() == RuntimeData.InitializationState.REQUEST_SKIP) {
            // A skip request from the pre-activity ends the run as STOPPED, not FAILED.
            log.info("Preactivity requested to skip the run [{}]", run.getRunId());

            return updateState(tools, run.getRuntimeData(), RunState.STOPPED, "Pre-activity requested to stop run");
        }

        // Any initialization state not handled above, with nodes available and no FAIL or STOP to
        // act on, leaves the run unchanged.
        return null;
    }

    /**
     * If the cleanup swap fails, that failed result is returned, so the subscriber hurries the
     * task and the state is not changed. The state update uses the data returned by the cleanup,
     * not the original, so it starts from the freshly stored values.
     */
    private RuntimeDataPersistence.SwapResult updateState(PublicAPI tools, RuntimeData runtimeData, RunState newState, String reason) {
        RuntimeDataPersistence.SwapResult result = cleanUpFinalizationState(tools, runtimeData);
        if (result.isSuccessful() && result.getCurrentRunData().isPresent()) {
            return stateUpdater.updateState(tools, result.getCurrentRunData().get(), newState, EventDescription.of(getClass(), reason));
        }
        return result;
    }

    private RuntimeDataPersistence.SwapResult cleanUpFinalizationState(PublicAPI tools, RuntimeData runtimeData) {
        // Only COMPLETED finalization is reset. Any other finalization state gives a success that
        // wraps the unchanged data, so no write happens.
        if (runtimeData.getFinalizationState() != RuntimeData.FinalizationState.COMPLETED) {
            return RuntimeDataPersistence.SwapResult.success(runtimeData);
        }
        else {
            // A missing config becomes null through orNull. hasPostActivity treats null as having
            // no post activity.
            com.google.common.base.Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools, runtimeData.getRunId());
            // For example, a config whose post activity has the name "export" gives NOT_FINALIZED.
            // A missing post activity, or one with a blank name, gives NO_OP.
            RuntimeData.FinalizationState newFinalizationState = hasPostActivity(runConfig.orNull()) ?
                    RuntimeData.FinalizationState.NOT_FINALIZED : RuntimeData.FinalizationState.NO_OP;

            RuntimeData updated = RuntimeData.newBuilder(runtimeData)
                    .withFinalizationNode(null)
                    .withFinalizationState(newFinalizationState)
                    .build();

            // The finalization node is cleared together with the new finalization state, and both
            // named fields are swapped at once.
            return runtimeDataPersistence.compareAndSwap(tools, updated, "pyFinalizationNode", "pyFinalizationStatus");
        }
    }


    /**
     * This returns true only if the config is present, it has a post activity, and that activity
     * has a non-blank name.
     */
    private boolean hasPostActivity(DataFlowRunConfig runConfig) {
        if (runConfig == null) {
            return false;
        }
        return runConfig.getPostActivity().isPresent()
                && StringUtils.isNotBlank(runConfig.getPostActivity().get().getActivityName());
    }
}
