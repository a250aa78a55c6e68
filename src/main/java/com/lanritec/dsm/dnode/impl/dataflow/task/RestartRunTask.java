/*
 * Restarts a data flow run that exists and is not running, so that it goes back to finalization or
 * to node assignment. restartRun reads the run config and the runtime data and refuses missing or
 * running runs. It then builds reset runtime data and writes it in two compare-and-swap steps:
 * first the intention, then the full set of run fields. Between the two swaps it clears the run's
 * previous state, and only after both succeed does it publish a status transition event. Last, it
 * notifies either the owning service instance or the leader to pick the run up.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.ActivityRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restarts an existing data flow run that is not currently running, by resetting its runtime data and
 * dispatching the follow-up task.
 */
public class RestartRunTask {
    private static final Logger log = LoggerFactory.getLogger(RestartRunTask.class);

    private final DataFlowRunPersistenceManager runPersistenceManager;
    private final ServiceInstanceSupplier serviceInstanceSupplier;
    private final RuntimeDataPersistence runtimeDataPersistence;
    private final RunPersistence runPersistence;
    private final DataFlowEventListener dataFlowEventListener;
    private final TaskDispatcherFactory taskDispatcherFactory;

    @Inject
    public RestartRunTask(DataFlowRunPersistenceManager runPersistenceManager, ServiceInstanceSupplier serviceInstanceSupplier, DataFlowEventListener dataFlowEventListener, TaskDispatcherFactory taskDispatcherFactory) {
        this.runPersistenceManager = runPersistenceManager;
        this.serviceInstanceSupplier = serviceInstanceSupplier;
        // The runtime data and run persistence helpers are taken from the injected manager once,
        // at construction; the manager itself is kept for clearing previous state.
        this.runtimeDataPersistence = runPersistenceManager.getRuntimeDataPersistence();
        this.runPersistence = runPersistenceManager.getRunPersistence();
        this.dataFlowEventListener = dataFlowEventListener;
        this.taskDispatcherFactory = taskDispatcherFactory;
    }

    /**
     * Re-activate a data flow run by resetting its runtime data and dispatching finalization or node assignment.
     *
     * @param runId the run id to restart
     * @return the outcome of the restart
     */
    public Response restartRun(PublicAPI tools, String runId) {

        // An absent config returns NONEXISTENT_RUN before any runtime data is read or changed.
        DataFlowRunConfig runConfig = runPersistence.getRunConfig(tools, runId).orNull();
        if (runConfig == null) {
            log.warn("Cannot restart non-existing run [{}]", runId);
            return Response.NONEXISTENT_RUN;
        }

        // A config without runtime data returns RETRY rather than NONEXISTENT_RUN, so the caller
        // may try again later.
        Optional<RuntimeData> runtimeDataOpd = runtimeDataPersistence.getForRun(tools, runId);
        if (!runtimeDataOpd.isPresent()) {
            log.warn("Cannot retrieve run time data for run [{}] from database to restart.", runId);
            return Response.RETRY;
        }
        RuntimeData runtimeData = runtimeDataOpd.get();
        RunState currentRunState = runtimeData.getState();
        if (currentRunState.isRunning()) {
            log.info("Cannot restart run [{}] as it is already running in the cluster", runId);
            return Response.ALREADY_RUNNING;
        }

        // The run type is recomputed from the current config and written back by the second swap,
        // so a changed config can change the type on restart.
        RuntimeData.RunType runType = RuntimeData.getRunType(runConfig);
        Response restartStatus;

        // STOPPED goes to PENDING_FINALIZATION with intention RESTART; any other non-running state
        // goes to PENDING_NODES with ASSIGN_RESOURCES. For example, a FAILED run takes the else
        // branch and the leader is asked to check node availability.
        if (currentRunState == RunState.STOPPED) {
            RunState newRunState = RunState.PENDING_FINALIZATION;

            RuntimeData updatedRuntimeData = updateRuntimeDataForRestart(runtimeData, runConfig, runType, newRunState, Intention.RESTART);
            restartStatus = restartRun(tools, runConfig, updatedRuntimeData, newRunState, "Restarting stopped run via API call");
            if (updatedRuntimeData.getFinalizationState() == RuntimeData.FinalizationState.NOT_FINALIZED) {
                // a post activity is configured, so the service instance runs the finalization
                dispatchServiceTask(runConfig.getServiceInstanceName(), "RunFinalizationTask");
            } else {
                // otherwise the leader finalizes the run
                dispatchLeaderTask("FinalizeRunsTask");
            }
        } else {
            RunState newRunState = RunState.PENDING_NODES;
            RuntimeData updatedRuntimeData = updateRuntimeDataForRestart(runtimeData, runConfig, runType, newRunState, Intention.ASSIGN_RESOURCES);
            restartStatus = restartRun(tools, runConfig, updatedRuntimeData, newRunState, "Restarting finalized run via API call");
            dispatchLeaderTask("CheckNodeAvailabilityTask");
        }
        return restartStatus;
    }

    /**
     * Each call creates a new dispatcher, registers the single task for the named service
     * instance, and sends it with dispatch().
     */
    private void dispatchServiceTask(String service, String task) {
        TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
        taskDispatcher.notifyInstance(service, task);
        taskDispatcher.dispatch();
    }

    /**
     * Same pattern as dispatchServiceTask, but the task goes to the leader.
     */
    private void dispatchLeaderTask(String task) {
        TaskDispatcher taskDispatcher = taskDispatcherFactory.create();
        taskDispatcher.notifyLeader(task);
        taskDispatcher.dispatch();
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
     * Returns a copy of the runtime data reset for a new activation. A pre activity gives
     * UNINITIALIZED, otherwise PREPARING_PARTITIONS. A post activity gives NOT_FINALIZED,
     * otherwise NO_OP. For example, no pre activity and a post activity named "Archive" give
     * PREPARING_PARTITIONS and NOT_FINALIZED. Initialization and finalization nodes and details
     * are emptied, the error count is set to 0, the resource check flag is reset, and the
     * activation time becomes now.
     */
    private RuntimeData updateRuntimeDataForRestart(RuntimeData runtimeData, DataFlowRunConfig runConfig, RuntimeData.RunType runType,
                                                    RunState newRunState, Intention intention) {

        boolean hasPreActivity = hasActivityConfigured(runConfig.getPreActivity().orNull());
        boolean hasPostActivity = hasActivityConfigured(runConfig.getPostActivity().orNull());

        return RuntimeData.newBuilder(runtimeData)
                .withState(newRunState)
                .withIntention(intention)
                .withActivationTime(new Date())
                .withInitializationState(hasPreActivity ? RuntimeData.InitializationState.UNINITIALIZED : RuntimeData.InitializationState.PREPARING_PARTITIONS)
                .withFinalizationState(hasPostActivity ? RuntimeData.FinalizationState.NOT_FINALIZED : RuntimeData.FinalizationState.NO_OP)
                .withInitializationNode("")
                .withFinalizationNode("")
                .withRunType(runType)
                .withAdditionalDetails("") // clear any additional details
                .withPreviousIsManagedSetting(runConfig.isManaged())
                .withErrorCount(0L)
                .checkedResourceAvailability(false)
                .build();
    }

    /**
     * Two-phase update. A failed intention swap returns RETRY with nothing cleared. After a
     * successful one, the intent event is sent and previous state is cleared before the remaining
     * fields are swapped.
     */
    private Response restartRun(PublicAPI tools, DataFlowRunConfig runConfig, RuntimeData runtimeDataToUpdate, RunState newRunState, String reason) {
        RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, runtimeDataToUpdate, "pyIntention");
        if (swapResult.isSuccessful()) {
            sendIntentionChangedMessage(runtimeDataToUpdate);

            // the previous state is cleared only after the intention has been swapped
            clearPreviousRunState(tools, runConfig);
            runtimeDataToUpdate = RuntimeData.newBuilder(runtimeDataToUpdate).increaseVersion().build(); // bump the version for the second swap
            swapResult = runtimeDataPersistence.compareAndSwap(tools, runtimeDataToUpdate,
                    "pyRunType",
                    "pyInitializationStatus",
                    "pyInitializationNode",
                    "pyFinalizationStatus",
                    "pyFinalizationNode",
                    "pyRunType",
                    "pyState",
                    "pyIntention",
                    "pyErrorCount",
                    "pyCheckedForResources",
                    "pyAdditionalData",
                    "pyActivationTime"
            );
            // If this second swap fails, the new intention and the cleared state from the first
            // phase stay in place and RETRY is returned.
            if (!swapResult.isSuccessful()) {
                log.info("Could not update new run time data to restart run [{}]", runConfig.getRunId());
                return Response.RETRY;
            }
            // The transition event is published only after both swaps succeed.
            dataFlowEventListener.handleEventAsync(createDataFlowRunStatusTransitionMessage(runtimeDataToUpdate, newRunState, reason));
            log.info("Successfully restarted run [{}]", runtimeDataToUpdate.getRunId());
            return Response.SUCCESS;
        }
        log.info("Could not update intent for run to restart it [{}]", runConfig.getRunId());
        return Response.RETRY;
    }

    /**
     * For either RESTART or ASSIGN_RESOURCES, the event carries Intention.RESTART; for any other
     * or absent intention, no event is sent.
     */
    private void sendIntentionChangedMessage(RuntimeData updatedRunTimeData) {
        Optional<Intention> intention = updatedRunTimeData.getIntention();
        if (intention.isPresent() && (intention.get() == Intention.RESTART || intention.get() == Intention.ASSIGN_RESOURCES)) {
            dataFlowEventListener.handleEventAsync(new IntentChangedMessage(updatedRunTimeData.getRunId(), Intention.RESTART,
                    EventDescription.of(getClass(), "Waiting for resources due restart")));
        }
    }

    /**
     * KVS entries are deleted only when the service instance resolves and the config asks for
     * truncation on start; in every other case only the run's previous state is cleared.
     */
    private void clearPreviousRunState(PublicAPI tools, DataFlowRunConfig runConfig) {
        Optional<DataFlowServiceInstance> dataFlowInstance = serviceInstanceSupplier.apply(runConfig.getServiceInstanceName());
        if (dataFlowInstance.isPresent() && runConfig.getKVSTruncateOnStart()) {
            // The deployment of the resolved instance is passed so the KVS entries for that
            // deployment can be removed.
            runPersistenceManager.clearPreviousStateIncludingKvs(tools, runConfig.getRunId(), dataFlowInstance.get().getDeployment());
        } else {
            log.info("Service instance [{}] for run [{}] does not exists, will not delete kvs entries", runConfig.getServiceInstanceName(), runConfig.getRunId());
            runPersistenceManager.clearPreviousState(tools, runConfig.getRunId());
        }
    }

    /**
     * An absent previous state is passed as null for the from-state of the transition.
     */
    private RunStatusTransitionMessage createDataFlowRunStatusTransitionMessage(RuntimeData runtimeData, RunState newRunState, String reason) {
        return new RunStatusTransitionMessage(runtimeData.getRunId(), runtimeData.getPreviousState().orElse(null), newRunState, RestartRunTask.class.getSimpleName(), reason);
    }

}
