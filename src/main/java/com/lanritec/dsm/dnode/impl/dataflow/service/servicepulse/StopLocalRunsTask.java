/*
 * Stops local runs that should no longer run on this node. On each execution it reads all service
 * instances once and builds one lazy supplier of key-value-store assignments shared by all of
 * them. It then subscribes to each instance's local run ids and looks up each run's persisted
 * runtime data. The intention or the assignment decides whether the instance's run executor stops
 * that run. The assignments are only loaded from the store when at least one instance has a local
 * stream run; otherwise a constant empty value is used.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.Assignment.AllKvsAssignments;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.DataFlowRunTrackerImpl;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs every 1 minute and checks the local runs of each data flow service instance.
 * A local run is stopped when its intention is STOP or FAIL, or when it is a streamable run
 * whose assignment for this node is no longer up to date.
 */
public class StopLocalRunsTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(StopLocalRunsTask.class);

    public static final String NAME = "StopLocalRunsTask";
    public static final Duration INTERVAL = Duration.ofMinutes(1L);

    /**
     * Source of the persisted RuntimeData looked up for each local run id.
     */
    private final RuntimeDataPersistence runtimeDataPersistence;
    /**
     * Store the run assignments are read from, and only when local stream runs exist.
     */
    private final KeyValueStore keyValueStore;
    private final ServiceInstanceSupplier instanceSupplier;

    @Inject
    StopLocalRunsTask(TaskParameters parameters) {
        super(NAME, parameters.getExecutionTracker());
        this.runtimeDataPersistence = parameters.getRuntimePersistence();
        this.keyValueStore = parameters.getKeyValueStore();
        this.instanceSupplier = parameters.getInstanceSupplier();
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        List<DataFlowServiceInstance> dataFlowServiceInstances = instanceSupplier.getAll();
        // Built once per execution, so all instances share the same assignment snapshot rather
        // than each reading the store.
        Supplier<AllKvsAssignments> allAssignments = getAllKvsAssignments(tools, dataFlowServiceInstances);

        // Instances are handled one after another; each sets up its own subscription to local run
        // ids.
        for (DataFlowServiceInstance dataFlowServiceInstance : dataFlowServiceInstances) {
            handleRunsServiceInstance(tools, dataFlowServiceInstance, allAssignments);
        }
    }

    private Supplier<AllKvsAssignments> getAllKvsAssignments(PublicAPI tools, List<DataFlowServiceInstance> dataFlowServiceInstances) {
        // findFirst stops at the first stream run found, but every tracker up to that point has
        // its stream runs awaited in turn.
        boolean hasLocalStreamRuns = hasLocalStreamRuns(tools, dataFlowServiceInstances);
        return hasLocalStreamRuns
                ? AllKvsAssignments.getAllAssignments(keyValueStore, Duration.ofSeconds(10L))
                : () -> AllKvsAssignments.EMPTY; // without local stream runs the assignments are not needed
    }

    private boolean hasLocalStreamRuns(PublicAPI tools, List<DataFlowServiceInstance> dataFlowServiceInstances) {
        return dataFlowServiceInstances.stream()
                .map(DataFlowServiceInstance::getMonitoring)
                .map(DataFlowRunTrackerImpl.class::cast)
                .flatMap(runTracker -> runTracker.getLocalStreamRuns().await(tools).stream())
                .findFirst()
                .isPresent();
    }

    private void handleRunsServiceInstance(PublicAPI tools,
                                           DataFlowServiceInstance dataFlowServiceInstance,
                                           Supplier<AllKvsAssignments> allAssignments) {
        dataFlowServiceInstance.getMonitoring()
                .getAllLocalRuns()
                .subscribe(tools, new DataSubscriber<String>() {
                    @Override
                    public void onNext(PublicAPI tools, String localRunId) {
                        // The run id comes from the instance's monitoring, while the run's state
                        // comes from persistence, so the two may disagree.
                        Optional<RuntimeData> runtimeDataOpt = runtimeDataPersistence.getForRun(tools, localRunId);
                        if (!runtimeDataOpt.isPresent()) {
                            // run does not exist
                            return;
                        }

                        stoppedLocalRun(tools, runtimeDataOpt.get(), dataFlowServiceInstance, allAssignments);
                    }

                    @Override
                    public void onError(PublicAPI tools, Throwable t) {
                        // Errors from the run id stream are only logged, with the task name; they
                        // are not rethrown.
                        log.error("Error occurred while executing [{}] task", StopLocalRunsTask.this.getName(), t);
                    }
                });
    }

    private void stoppedLocalRun(PublicAPI tools,
                                 RuntimeData run,
                                 DataFlowServiceInstance dataFlowServiceInstance,
                                 Supplier<AllKvsAssignments> allAssignments) {
        Optional<Intention> runIntentOpt = run.getIntention();
        String runId = run.getRunId();

        // When an intention is present the assignment is never checked: a run with any intention
        // other than STOP or FAIL is left running.
        if (runIntentOpt.isPresent()) {
            Intention intention = runIntentOpt.get();
            if (intention == Intention.STOP || intention == Intention.FAIL) {
                log.info("Stopping local run [{}] as it has action [{}]", runId, intention);
                dataFlowServiceInstance.getRunExecutor().stopProcessing(tools, runId);
            }
        } else if (run.getRunType().isStreamable() && isAssignmentVersionOutdated(run.getRunId(), dataFlowServiceInstance, allAssignments)) {
            log.info("Stopping run [{}] as current assignment is outdated", runId);
            dataFlowServiceInstance.getRunExecutor()
                    .stopProcessing(tools, runId);
        }
    }

    private boolean isAssignmentVersionOutdated(String runId, DataFlowServiceInstance dataFlowServiceInstance, Supplier<AllKvsAssignments> allAssignments) {
        // The node's session id identifies this node when the assignment is compared for the run.
        String serviceSessionId = dataFlowServiceInstance.getDeployment().getThisNode().getSessionId();
        return !allAssignments.get().isAssignmentUpToDateForRun(runId, serviceSessionId);
    }
}
