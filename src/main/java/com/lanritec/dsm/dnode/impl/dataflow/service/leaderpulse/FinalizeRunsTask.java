/*
 * Once a minute, this task finds batch and resumable-streamable runs in PENDING_FINALIZATION and
 * moves each one to its next state. handleRun picks a path from the run's finalization state.
 * Finished or no-op post activity goes to updateRunStateForFinishedPostActivity, which decides
 * from the intention and, for batch runs, from error counts. Every transition returns a
 * SwapResult, and the subscriber reacts to it. A failed swap makes the task run again sooner. A
 * stored move to PENDING_NODES with ASSIGN_RESOURCES notifies the leader's
 * CheckNodeAvailabilityTask. A null result means nothing was changed.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;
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
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes run finalization of runs.
 */
public class FinalizeRunsTask extends PulseTask.BasicPulseTask {
    private static final Logger log = LoggerFactory.getLogger(FinalizeRunsTask.class);
    public static final String NAME = "FinalizeRunsTask";
    /**
     * This is the regular period between executions. hurryUpTask asks for an earlier run when a
     * swap could not be stored.
     */
    public static final Duration INTERVAL = Duration.ofMinutes(1);

    private final RunPersistence runPersistence;
    private final RuntimeDataPersistence runTimeDataPersistence;
    private final PartitionPersistence partitionPersistence;
    private final PulseTask.StateUpdater stateUpdater;
    private final ServiceInstanceSupplier instanceSupplier;
    final TaskDispatcher taskDispatcher;
    private final DataFlowEventListener eventListener;

    @Inject
    public FinalizeRunsTask(TaskParameters parameters, DataFlowEventListener eventListener) {
        super(NAME, parameters.getExecutionTracker());
        stateUpdater = parameters.getStateUpdater();
        instanceSupplier = parameters.getInstanceSupplier();
        runPersistence = parameters.getRunPersistence();
        runTimeDataPersistence = parameters.getRuntimePersistence();
        partitionPersistence = parameters.getPartitionPersistence();
        this.taskDispatcher = parameters.getTaskDispatcher();
        this.eventListener = eventListener;
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        // Only runs of these three types that are in PENDING_FINALIZATION reach onNext. Runs that
        // handleRun leaves unchanged are found again on the next pass.
        runPersistence.queryRuns()
            .withRunTypes(RuntimeData.RunType.NON_RESUMABLE_BATCH, RuntimeData.RunType.RESUMABLE_BATCH, RuntimeData.RunType.RESUMABLE_STREAMABLE)
            .withRunStates(RunState.PENDING_FINALIZATION)
            .getRuns()
            .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {
                @Override
                public void onNext(PublicAPI tools, DataFlowRunInternal next) {
                    // A null result means handleRun attempted no change, so nothing more happens
                    // for this run.
                    final RuntimeDataPersistence.SwapResult swapResult = handleRun(tools, next);
                    if (swapResult != null) {
                        if (!swapResult.isSuccessful()) {
                            // if we couldn't make a change to the run we have a stall; alert our task for an earlier execution
                            hurryUpTask();
                        } else {
                            Optional<RuntimeData> updated = swapResult.getCurrentRunData();
                            // A successful RESTART swap writes exactly this state and intention.
                            // Any other update that leaves the run in PENDING_NODES with
                            // ASSIGN_RESOURCES also matches.
                            if (updated.isPresent() && updated.get().getState() == RunState.PENDING_NODES &&
                                    updated.get().getIntention().orElse(null) == Intention.ASSIGN_RESOURCES) {
                                // the run now waits for nodes; ask the leader to re-check node availability
                                taskDispatcher.notifyLeader("CheckNodeAvailabilityTask");
                            }
                        }
                    }
                }
            });
    }

    /**
     * COMPLETED and NO_OP both mean post activity is over, so the intention decides. FAILED fails
     * the run. NOT_FINALIZED parks the run only when its service instance has no alive server
     * nodes. Any other finalization state, or NOT_FINALIZED with nodes alive, returns null.
     */
    final RuntimeDataPersistence.SwapResult handleRun(PublicAPI tools, DataFlowRunInternal run) {
        if (run.getFinalizationState() == RuntimeData.FinalizationState.COMPLETED || run.getFinalizationState() == RuntimeData.FinalizationState.NO_OP) {
            return updateRunStateForFinishedPostActivity(tools, run);
        } else if (run.getFinalizationState() == RuntimeData.FinalizationState.FAILED) {
            log.info("Failing run [{}] as post activity failed.", run.getRunId());
            return stateUpdater.updateState(tools, run.getRuntimeData(), RunState.FAILED, EventDescription.of(getClass(), "Failing run as post activity failed"));
        } else if (run.getFinalizationState() == RuntimeData.FinalizationState.NOT_FINALIZED) {
            // For example, if every server node of the run's service instance is down, the run
            // moves to PENDING_NODES and waits there for nodes to run its post activity.
            if (!ServiceUtils.hasAliveServerNodes(instanceSupplier.getAll(), run.getServiceInstanceName())) {
                log.info("No service nodes found for [DataFlow.{}]. Will wait for nodes to come up to execute POST activity of run [{}].", run.getServiceInstanceName(), run.getRunId());
                return stateUpdater.updateState(tools, run.getRuntimeData(), RunState.PENDING_NODES, EventDescription.of(getClass(), "No nodes available to execute post activity"));
            }
        }
        return null;
    }

    private RuntimeDataPersistence.SwapResult updateRunStateForFinishedPostActivity(PublicAPI tools, DataFlowRunInternal run) {
        // A missing intention becomes null, so it matches neither FAIL nor RESTART and the run
        // falls through to the batch check.
        Intention intent = run.getIntention().orElse(null);
        if (intent == Intention.FAIL) {
            log.info("Failing run [{}] according to FAIL intention", run.getRunId());
            return stateUpdater.updateState(tools, run.getRuntimeData(), RunState.FAILED, EventDescription.of(getClass(), "Failing run with FAIL intention"));
        } else if (intent == Intention.RESTART) {
            log.info("Initializing run [{}] again, as it is being restarted.", run.getRunId());
            // State and intention are set on one built copy, so the swap below stores both
            // together.
            RuntimeData toUpdate = RuntimeData.newBuilder(run.getRuntimeData())
                    .withState(RunState.PENDING_NODES)
                    .replaceIntention(Intention.ASSIGN_RESOURCES)
                    .build();

            // This is written directly with compare-and-swap on the two named fields, not through
            // stateUpdater. If the stored data changed meanwhile, the swap fails and the
            // subscriber answers with hurryUpTask.
            RuntimeDataPersistence.SwapResult swapResult = runTimeDataPersistence.compareAndSwap(tools, toUpdate, "pyIntention", "pyState");

            // Events are sent only after the swap succeeded, so listeners never hear of a restart
            // that was not stored. The old state reported is the one read when the run was
            // queried.
            if (swapResult.isSuccessful()) {
                EventDescription reason = EventDescription.of(getClass(), "Restarting run with RESTART intention");
                eventListener.handleEventAsync(new IntentChangedMessage(run.getRunId(), Intention.ASSIGN_RESOURCES, reason));
                eventListener.handleEventAsync(new RunStatusTransitionMessage(run.getRunId(), run.getState(), RunState.PENDING_NODES, reason.getOriginatorClass(), reason.getReason()));
            }

            return swapResult;
        }
        else if (run.isBatch()) {
            // The run counts as clean only if three checks hold: its own error count is zero or
            // below, no partition status is FAILED, and the partitions' total error count is zero
            // or below. For example, run errors 0, no FAILED status and partition errors 3 gives
            // COMPLETED_WITH_FAILURES.
            if (run.getErrorCount() <= 0 &&
                    !partitionPersistence.getDistinctStatuses(tools, run.getRunId()).contains(JobStatus.FAILED) &&
                    partitionPersistence.getTotalErrorsFor(tools, run.getRunId()) <= 0) {
                log.info("Batch run [{}] finished successfully without errors.", run.getRunId());
                return stateUpdater.updateState(tools, run.getRuntimeData(), RunState.COMPLETED, EventDescription.of(getClass(), "Finished batch run successfully"));
            } else {
                log.info("Batch run [{}] finished with errors, completed with failures", run.getRunId());
                return stateUpdater.updateState(tools, run.getRuntimeData(), RunState.COMPLETED_WITH_FAILURES,
                        EventDescription.of(getClass(), "Finished batch run, but failures were detected"));
            }
        } else {
            // This is reached by non-batch runs whose intention is neither FAIL nor RESTART. The
            // run stays in PENDING_FINALIZATION and is returned by the next query again.
            log.error("Unknown finalization state found for [{}].", run);
            return null;
        }
    }
}
