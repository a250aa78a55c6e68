/*
 * Deletes data flow runs whose configs the run persistence returns as marked for deletion,
 * checking every five minutes. execute streams those configs into handleRun. handleRun loads each
 * run's runtime data and deletes the run only once its state is an end state. The delete runs
 * inside a PRPC context built from the config's user ID and access group. A run that is not yet
 * finished is skipped and seen again on a later pulse.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteMarkedRunsTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(DeleteMarkedRunsTask.class);

    public static final String NAME = "DeleteMarkedRunsTask";

    /**
     * Returned by getInterval, so a marked run that has just ended waits up to about five minutes
     * before it is deleted.
     */
    public static final Duration INTERVAL = Duration.ofMinutes(5);

    private final RunPersistence runPersistence;
    private final RuntimeDataPersistence runtimeDataPersistence;
    private final DataFlowRunManager runManager;

    @Inject
    DeleteMarkedRunsTask(TaskParameters parameters, DataFlowRunManager runManager) {
        super(NAME, parameters.getExecutionTracker());
        this.runPersistence = parameters.getRunPersistence();
        this.runtimeDataPersistence = parameters.getRuntimePersistence();
        this.runManager = runManager;
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        // Each config reaches onNext one at a time. A stream error is only logged, so nothing is
        // retried inside this call and the next pulse queries again.
        this.runPersistence.getRunConfigsMarkedForDeletion(tools)
                .subscribe(tools, new DataSubscriber<DataFlowRunConfig>() {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunConfig runConfig) {
                        handleRun(tools, runConfig);
                    }

                    @Override
                    public void onError(PublicAPI tools, Throwable t) {
                        DeleteMarkedRunsTask.log.error("Error occurred while executing [{}] task",
                                DeleteMarkedRunsTask.this.getName(), t);
                    }
                });
    }

    private void handleRun(PublicAPI tools, DataFlowRunConfig runConfig) {
        // Delete only runs which are in an end state
        // Will keep retrying the run in subsequent executions until it's stopped
        Optional<RuntimeData> run = this.runtimeDataPersistence.getForRun(tools, runConfig.getRunId());
        // If a run has no runtime data, or its state is not an end state, nothing is done here and
        // the run stays marked.
        if (run.isPresent() && run.get().getState().isEndState()) {
            // The PrpcRunnable carries the run owner's user ID and access group. The delete
            // therefore uses the tools handed to run, which shadow the outer tools, not the
            // pulse's own.
            ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>(runConfig.getUserId(), runConfig.getAccessGroup()) {
                @Override
                public Void run(PublicAPI tools) {
                    String runId = runConfig.getRunId();
                    DeleteMarkedRunsTask.log.info("Deleting marked run [{}]", runId);
                    DeleteMarkedRunsTask.this.runManager.delete(tools, runId);
                    // PrpcRunnable is typed Void, so null is the only possible result.
                    return null;
                }
            });
        }
    }
}
