/*
 * Runs every ten seconds to check batch runs that are in the READY state. execute queries
 * resumable and non-resumable batch runs in READY and routes each one by whether its service
 * instance still has alive server nodes. Runs without nodes go to handleRunsWithoutNodes, which
 * either finalizes a run whose intention is FAIL or queues it in PENDING_NODES. Runs with nodes go
 * to checkForUnknownSessions, which finds sessions assigned to running partitions that the
 * instance's deployment does not list as functional server nodes. It then applies either the
 * restart-partitions policy or the ignore-failed-node policy to those sessions. State changes go
 * through the shared stateUpdater, and any failed swap calls hurryUpTask instead of dispatching
 * follow-up tasks.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.dataflow.service.InvalidNodeFailurePolicyException;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node.IgnoreTheFailedNodePolicy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node.RestartPartitionsPolicy;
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
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckBatchRunHealthTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(CheckBatchRunHealthTask.class);
    public static final String NAME = "CheckBatchRunHealth";
    /**
     * Returned by getInterval as the pulse period for this task.
     */
    public static final Duration INTERVAL = Duration.ofSeconds(10);
    private final PulseTask.StateUpdater stateUpdater;
    /**
     * Used two ways: getAll feeds the alive-node check, and apply looks up one instance by name
     * when collecting known sessions.
     */
    final ServiceInstanceSupplier instanceSupplier;
    private final RunPersistence runPersistence;
    private final PartitionPersistence partitionPersistence;
    private final TaskDispatcher taskDispatcher;
    /**
     * Applied only to non-resumable runs whose node-fail option is SKIP_FAILED.
     */
    private final IgnoreTheFailedNodePolicy ignoreTheFailedSessionPolicy;
    /**
     * Applied when the run is resumable or the node-fail option is RESTART_FAILED.
     */
    private final RestartPartitionsPolicy restartPartitionsPolicy;

    @Inject
    public CheckBatchRunHealthTask(TaskParameters parameters, IgnoreTheFailedNodePolicy ignoreTheFailedSessionPolicy,
                                    RestartPartitionsPolicy restartPartitionsPolicy)
    {
        // Every collaborator except the two policies comes from the shared parameters object.
        super(NAME, parameters.getExecutionTracker());
        this.stateUpdater = parameters.getStateUpdater();
        this.instanceSupplier = parameters.getInstanceSupplier();
        this.runPersistence = parameters.getRunPersistence();
        this.partitionPersistence = parameters.getPartitionPersistence();
        this.taskDispatcher = parameters.getTaskDispatcher();
        this.ignoreTheFailedSessionPolicy = ignoreTheFailedSessionPolicy;
        this.restartPartitionsPolicy = restartPartitionsPolicy;
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        // Only READY batch runs are inspected, and the subscriber passes each one to onNext.
        runPersistence.queryRuns()
            .withRunTypes(RuntimeData.RunType.RESUMABLE_BATCH, RuntimeData.RunType.NON_RESUMABLE_BATCH)
            .withRunStates(RunState.READY)
            .getRuns()
            .subscribe(
                tools,
                new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunInternal next) {
                        // The alive-node check uses every known instance plus this run's instance
                        // name, so a run whose instance has no live server node is treated as
                        // node-less.
                        if (!ServiceUtils.hasAliveServerNodes(instanceSupplier.getAll(), next.getServiceInstanceName())) {
                            handleRunsWithoutNodes(tools, next);
                        } else {
                            checkForUnknownSessions(tools, next);
                        }
                    }
                }
            );
    }

    /**
     * Package-private and final, and also called from onNext, so the run it receives is one
     * already seen in the READY state.
     */
    final void handleRunsWithoutNodes(PublicAPI tools, DataFlowRunInternal run) {
        // A missing intention becomes null, which never equals FAIL, so such a run is queued in
        // PENDING_NODES.
        Intention currentIntention = run.getIntention().orElse(null);

        if (currentIntention == Intention.FAIL) {
            // mark tasks to some inactive state, and move the Run to PENDING_FINALIZATION
            // issue RunFinalizationTask to finalize the run when it has no alive nodes to handle its services
            partitionPersistence.clearUnfinishedAssignedSessions(
                tools,
                run.getRunId(),
                JobStatus.STOPPED,
                EventDescription.of(getClass(), "Finalizing partitions of failing batch run without service nodes")
            );

            // Unfinished partitions are stopped before the state swap, so the run reaches
            // PENDING_FINALIZATION with no partitions still assigned.
            RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(
                tools,
                run.getRuntimeData(),
                RunState.PENDING_FINALIZATION,
                EventDescription.of(getClass(), "Finalizing failing batch run without any service nodes")
            );
            // If the swap is not successful, no finalization task is notified.
            if (!swapResult.isSuccessful()) {
                hurryUpTask();
            } else if (run.getFinalizationState() == RuntimeData.FinalizationState.NOT_FINALIZED) {
                // A run that is still NOT_FINALIZED is handed to its own service instance. Any
                // other finalization state is handled by the local FinalizeRunsTask.
                taskDispatcher.notifyInstance(run.getServiceInstanceName(), "RunFinalizationTask");
            } else {
                taskDispatcher.notifyLocal("FinalizeRunsTask");
            }
        } else {
            // Unknown sessions are handled before the run is moved to PENDING_NODES, so their
            // partitions are restarted or ignored even while no nodes are alive.
            checkForUnknownSessions(tools, run);

            // queue the run until service nodes are available
            RuntimeDataPersistence.SwapResult swapResult = stateUpdater.updateState(
                tools,
                run.getRuntimeData(),
                RunState.PENDING_NODES,
                EventDescription.of(getClass(), "Queued running batch run as no nodes are available")
            );
            if (!swapResult.isSuccessful()) {
                hurryUpTask();
            }
        }
    }

    /**
     * Returns early when there are no unknown sessions or when the run config no longer exists. In
     * both cases no policy runs and nothing is logged.
     */
    final void checkForUnknownSessions(PublicAPI tools, DataFlowRunInternal run) {
        Set<String> unknownSessions = getUnknownSessionsProcessingRun(tools, run);
        if (unknownSessions.isEmpty()) {
            // all good
            return;
        }

        // The config is fetched only after unknown sessions are found, so healthy runs never
        // trigger this lookup.
        Optional<DataFlowRunConfig> runConfigOptional = runPersistence.getRunConfig(tools, run.getRunId());
        if (!runConfigOptional.isPresent()) {
            // the run cannot be processed when it doesn't exist
            return;
        }

        log.warn("Found unknown sessions assigned to partitions of run [{}] - {}", run.getRunId(), unknownSessions);

        DataFlowRunConfig runconfig = runConfigOptional.get();

        ResilienceConfig.NodeFailOption nodeFailOption = getNodeFailPolicy(runconfig, run);
        String[] failedSessionIds = unknownSessions.toArray(new String[0]);

        // Worked cases: a resumable run always restarts, whatever the option. A non-resumable run
        // restarts with RESTART_FAILED and uses the ignore policy with SKIP_FAILED. Any other
        // option, such as RESUME_FAILED, on a non-resumable run is only logged as an error.
        if (!(run.isResumable() || nodeFailOption == ResilienceConfig.NodeFailOption.RESTART_FAILED)) {
            if (nodeFailOption == ResilienceConfig.NodeFailOption.SKIP_FAILED) {
                ignoreTheFailedSessionPolicy.apply(
                    tools,
                    run,
                    EventDescription.of(getClass(), "Unknown session detected in run, configured to fail partitions"),
                    failedSessionIds);
            } else {
                log.error("Unknown fail policy chosen for run [{}] : [{}]", run.getRunId(), nodeFailOption);
            }
        } else {
            // restart the partitions on the assigned unknown sessions
            restartPartitionsPolicy.apply(
                tools,
                run,
                EventDescription.of(getClass(), "Unknown session detected in run"),
                failedSessionIds
            );

            //notify logical instance to instantly pick up the resumable run
            taskDispatcher.notifyInstance(run.getServiceInstanceName(), "PickupBatchTask");
        }
    }

    /**
     * Unknown sessions are assigned running sessions minus functional server-node sessions. For
     * example, assigned {a,b,c} and functional {b,c,d} give {a}. If the instance is not found, the
     * result is empty and no action follows.
     */
    private Set<String> getUnknownSessionsProcessingRun(PublicAPI tools, DataFlowRunInternal run) {
        java.util.Optional<DataFlowServiceInstance> instance = instanceSupplier.apply(run.getServiceInstanceName());
        if (instance.isPresent()) {
            ServiceDeployment serviceDeployment = instance.get().getDeployment();
            Set<String> knownSessionIds = serviceDeployment.getFunctionalServerNodes()
                .stream()
                .map(MemberInfo::getSessionId)
                .collect(Collectors.toSet());
            Set<String> processingSessionIds = partitionPersistence.getAssignedRunningSessions(tools, run.getRunId());
            return Sets.difference(processingSessionIds, knownSessionIds);
        }
        return new HashSet<>();
    }

    /**
     * An invalid policy falls back to RESUME_FAILED for resumable runs and to RESTART_FAILED
     * otherwise. Either fallback leads to the restart branch in checkForUnknownSessions.
     */
    private ResilienceConfig.NodeFailOption getNodeFailPolicy(DataFlowRunConfig runconfig, DataFlowRunInternal run) {
        try {
            return runconfig.getResilienceConfig(run.getRunType()).getNodeFailOption();
        } catch (InvalidNodeFailurePolicyException e) {
            ResilienceConfig.NodeFailOption fallbackPolicy;
            if (run.isResumable()) {
                fallbackPolicy = ResilienceConfig.NodeFailOption.RESUME_FAILED;
            } else {
                fallbackPolicy = ResilienceConfig.NodeFailOption.RESTART_FAILED;
            }

            log.warn(
                "Invalid node failure policy chosen for run [{}] : [{}]. Will fall back to [{}] policy.",
                run.getRunId(),
                e.getMessage(),
                fallbackPolicy
            );
            return fallbackPolicy;
        }
    }
}
