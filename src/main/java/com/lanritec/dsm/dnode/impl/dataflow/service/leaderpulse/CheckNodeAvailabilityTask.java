/*
 * Pulse task that each time it runs queries batch and resumable streamable runs in state
 * PENDING_NODES and handles each as it arrives. handleRun picks a new state from the run's
 * intention or from live nodes and swaps it in through the state updater. A successful move to
 * PENDING_INITIALIZATION notifies the instance's nodes, and a failed swap hurries the task. Runs
 * that fit no case are left as they are for the next execution.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.inject.Inject;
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

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves runs that wait for nodes on: once the run's service instance has a live server node the run goes on to
 * initialization, and a run that was asked to stop or to fail while it waited is stopped or failed.
 */
public class CheckNodeAvailabilityTask extends PulseTask.BasicPulseTask {
    private static final Logger log = LoggerFactory.getLogger(CheckNodeAvailabilityTask.class);
    public static final String NAME = "CheckNodeAvailabilityTask";
    /**
     * Returned by getInterval; a run still waiting is looked at again on a later execution.
     */
    public static final Duration INTERVAL = Duration.ofMinutes(1);

    private final RunPersistence runPersistence;
    private final PulseTask.StateUpdater stateUpdater;
    private final ServiceInstanceSupplier instanceSupplier;
    private final TaskDispatcher taskDispatcher;

    /**
     * All dependencies come from the task parameters; the execution tracker goes to the base class
     * together with the name.
     */
    @Inject
    CheckNodeAvailabilityTask(TaskParameters parameters) {
        super(NAME, parameters.getExecutionTracker());
        stateUpdater = parameters.getStateUpdater();
        instanceSupplier = parameters.getInstanceSupplier();
        runPersistence = parameters.getRunPersistence();
        taskDispatcher = parameters.getTaskDispatcher();
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        // Single-case runs are not queried, so they never pass through this task.
        runPersistence.queryRuns()
                .withRunTypes(RuntimeData.RunType.RESUMABLE_BATCH, RuntimeData.RunType.NON_RESUMABLE_BATCH, RuntimeData.RunType.RESUMABLE_STREAMABLE)
                .withRunStates(RunState.PENDING_NODES)
                .getRuns()
                .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunInternal next) {
                        // A null result means the run was left waiting, and nothing else is done.
                        RuntimeDataPersistence.SwapResult swapResult = handleRun(tools, next);
                        if (swapResult != null) {
                            if (!swapResult.isSuccessful()) {
                                // The stored state was not replaced, so no notification is sent
                                // and the task is hurried instead.
                                hurryUpTask();
                            } else if (swapResult.getCurrentRunData().isPresent()
                                    && swapResult.getCurrentRunData().get().getState() == RunState.PENDING_INITIALIZATION) {
                                // The instance's nodes initialize the run.
                                taskDispatcher.notifyInstance(next.getServiceInstanceName(), "RunInitializationTask");
                            }
                        }
                    }
                });
    }

    private RuntimeDataPersistence.SwapResult handleRun(PublicAPI tools, DataFlowRunInternal run) {
        // Checked in this order: a fail intention wins over stop, and both win over live nodes, so
        // a run asked to stop is stopped even when nodes are up.
        Optional<Intention> intention = run.getIntention();
        if (intention.isPresent() && intention.get() == Intention.FAIL) {
            log.info("Run [{}] failed while waiting for nodes", run.getRunId());
            return updateState(tools, run.getRuntimeData(), RunState.FAILED, "Run failed while waiting for nodes");
        } else if (intention.isPresent() && intention.get() == Intention.STOP) {
            log.info("Requested to stop the run [{}] waiting for nodes", run.getRunId());
            return updateState(tools, run.getRuntimeData(), RunState.STOPPED, "Stopping run waiting for nodes with stop intention");
        } else if (ServiceUtils.hasAliveServerNodes(instanceSupplier.getAll(), run.getServiceInstanceName())) {
            log.info("[DataFlow.{}] has nodes available for run [{}]. Moving it to initialization.", run.getServiceInstanceName(), run.getRunId());
            return updateState(tools, run.getRuntimeData(), RunState.PENDING_INITIALIZATION, "Nodes are available to initialize the run");
        }
        // No intention and no live node: the run stays PENDING_NODES.
        return null;
    }

    private RuntimeDataPersistence.SwapResult updateState(PublicAPI tools, RuntimeData runtimeData, RunState newState, String reason) {
        // The event description names this class along with the reason.
        return stateUpdater.updateState(tools, runtimeData, newState, EventDescription.of(getClass(), reason));
    }
}
