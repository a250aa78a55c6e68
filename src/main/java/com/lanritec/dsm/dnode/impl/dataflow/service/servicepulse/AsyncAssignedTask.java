/*
 * Runs assigned work on an ExecutorService instead of on the subscription thread. handleRun skips
 * a run when the executor is shut down or the run is already in flight on this instance.
 * tryToExecuteInLock records the run id, submits a job that attempts assignment in a new platform
 * context and then calls asyncExecution, and removes the id when the job ends. Together these
 * allow at most one queued or running job per run id in each instance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of the {@link AssignedTask} to run tasks asynchronously.
 */
public abstract class AsyncAssignedTask extends AssignedTask
{

    static final Logger log = LoggerFactory.getLogger(AsyncAssignedTask.class);

    private final ExecutorService executor;

    /**
     * Holds the run ids that are queued or running. It is concurrent because the subscriber thread
     * adds ids and executor threads remove them.
     */
    final Set<String> executions;

    AsyncAssignedTask(String name, TaskParameters parameters, ExecutorService executorService) {
        super(name, parameters);
        executor = executorService;
        executions = Sets.newConcurrentHashSet();
    }

    /**
     * Guard set and executor checks before executing task
     */
    @Override void handleRun(PublicAPI tools, RuntimeData runtimeData) {
        // Unlike the base class, this step does not assign first. Assignment is deferred into the
        // submitted job.
        if (!executor.isShutdown() && !executions.contains(runtimeData.getRunId())) {
            tryToExecuteInLock(tools, runtimeData);
        }
    }

    /**
     * Try to execute task in an acquired {@link RuntimeData} assignment in an {@link ExecutorService}
     */
    @Override void tryToExecuteInLock(final PublicAPI tools, final RuntimeData runtimeData) {
        final String runId = runtimeData.getRunId();
        // add returns false if the id is already present. This atomic check stops two threads that
        // both passed the contains check from submitting twice.
        if(!executions.add(runId)) {
            log.info("Already handling run [{}] in task [{}]", runId, getName());
            return;
        }

        try {
            executor.submit(() -> ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
                @Override
                public Void run(PublicAPI tools) {
                    try {
                        // Assignment is attempted inside the job with the job's own tools, so
                        // losing the swap simply ends the job.
                        Optional updatedRunTimeData = tryToAssign(tools, runtimeData);
                        if (!updatedRunTimeData.isPresent()) {
                            log.info("Failed to acquire lock for async task [{}] for run [{}].", getName(), runId);
                            return null;
                        }
                        log.info("Executing assigned async task [{}] for run [{}]", getName(), runId);

                        asyncExecution(tools, (RuntimeData) updatedRunTimeData.get());
                    } catch (Exception e) {
                        // Exceptions from assignment or execution are logged and not rethrown, so
                        // the executor never sees them.
                        hurryUpTask();
                        log.error("Failed to run async task [{}]", getName(), e);
                        return null;
                    } finally {
                        // Removing the id on every exit path lets a later notification for the
                        // same run submit again.
                        executions.remove(runId);
                    }
                    return null;
                }
            }));
        } catch (Exception e) {
            // If submit throws, for example because the executor rejects the job, the job's
            // finally block never runs, so the id is released here before rethrowing unchecked.
            executions.remove(runId);
            hurryUpTask();
            throw Throwables.propagate(e);
        }
    }

    abstract void asyncExecution(PublicAPI tools, RuntimeData runtimeData);
}
