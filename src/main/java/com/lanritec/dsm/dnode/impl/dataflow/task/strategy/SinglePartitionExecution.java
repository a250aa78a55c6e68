/*
 * Runs a data flow over a run's partitions one at a time, on the calling thread, until no
 * unassigned partition is left or the run may no longer execute. Each loop pass fetches a batch of
 * unassigned partitions, locks the first one it can, executes it, and hands a successful result to
 * the completion handler before fetching again. The batch size is set once from the run's
 * partition count and then only shrinks, when lock misses outnumber hits. The hit and miss
 * counters and the batch size are instance fields carried across loop passes, so one execution's
 * history shapes its later batch sizes.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task.strategy;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.ThreadCompletionHandler;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.ThreadExecutionResult;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution strategy that works on SINGLE partition only i.e. will lock one partition at the time.
 * It returns when no unassigned partitions are left for the run.
 */
public abstract class SinglePartitionExecution extends ExecutionStrategy {

    private static final Logger log = LoggerFactory.getLogger(SinglePartitionExecution.class);

    private final ServiceDeployment deployment;
    private final DataFlowServiceConfig serviceConfig;
    private final ThreadCompletionHandler threadCompletionHandler;

    /**
     * Lock outcomes counted since the last batch-size adjustment; both start at zero and are reset
     * together whenever the size is reduced.
     */
    private long partitionLockHit;
    private long partitionLockMiss;
    /**
     * Set by initializeFetchSize at the start of every executePartitions call, so any shrinking
     * from an earlier call does not carry over.
     */
    private int partitionsToFetch;

    public SinglePartitionExecution(DataFlowRunPersistenceManager persistenceManager, ServiceDeployment deployment,
                                    DataFlowEventListener eventListener, DataFlowServiceConfig serviceConfig,
                                    ThreadCompletionHandler threadCompletionHandler) {
        super(persistenceManager, deployment, eventListener);
        this.deployment = deployment;
        this.serviceConfig = serviceConfig;
        this.threadCompletionHandler = threadCompletionHandler;
        this.partitionLockHit = 0;
        this.partitionLockMiss = 0L;
    }

    @Override
    public DataFlowExecutionResult executePartitions(PublicAPI tools, DataFlowRunConfig runConfig, RunMetricsManager metricsManager, int thread) {
        try {
            DataFlow dataFlow = runConfig.getDataFlow();
            String runId = runConfig.getRunId();

            // Must run before the loop, because both the debug line and the first fetch read
            // partitionsToFetch.
            initializeFetchSize(tools, runConfig, runId);

            if (log.isDebugEnabled()) {
                log.debug("Picking up {} partitions for run [{}]", partitionsToFetch, runId);
            }

            // A pass that locks nothing falls through to the size recalculation and fetches again,
            // so the loop ends only when a fetch comes back empty, a stop check fails, or an
            // execution does not succeed.
            while (canExecute(tools, runId)) {

                List<Partition> partitions = getNextUnassignedForRun(tools, runId, this.partitionsToFetch);

                if (partitions.isEmpty()) {
                    return DataFlowExecutionResult.nothing();
                }

                Partition lockedPartition = tryToLockOneOf(tools, runId, partitions);

                if (lockedPartition != null) {
                    // Locking can take time, so the stop check is repeated; the partition is
                    // returned in an unassign result instead of being executed.
                    if (!canExecute(tools, runId)) {
                        return DataFlowExecutionResult.unassign(lockedPartition);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Executing partition {}, for run [{}]", lockedPartition, runId);
                    }
                    // Metrics are reset per partition so the executed result reflects this
                    // partition only.
                    dataFlow.getMetrics().resetForExecution();
                    DataFlowExecutionResult executionResult = executeDataFlow(tools, runConfig, dataFlow, metricsManager, lockedPartition);
                    if (executionResult.getStatus() != DataFlowExecutionResult.Status.SUCCESS) {
                        return executionResult;
                    }

                    // A false answer from the completion handler ends the loop with no further
                    // partitions taken.
                    if (!handleSuccessfulExecution(tools, runConfig, executionResult)) {
                        return DataFlowExecutionResult.nothing();
                    }
                }

                calculatePartitionFetchSize();
            }

            return DataFlowExecutionResult.nothing();

        } catch (Throwable t) {
            return DataFlowExecutionResult.initializationFailure(t);
        }
    }

    /**
     * Always asks for resumable-batch partitions; subclasses may override to fetch differently.
     */
    protected List<Partition> getNextUnassignedForRun(
        PublicAPI tools, String runId, int partitionsToFetch) {
        return this.persistenceManager.getPartitionPersistence()
            .getNextUnassignedForRun(tools, runId, RuntimeData.RunType.RESUMABLE_BATCH, partitionsToFetch);
    }

    /**
     * Run type reported to the completion handler; kept in step with the type used in
     * getNextUnassignedForRun.
     */
    protected RuntimeData.RunType getRunType() {
        return RuntimeData.RunType.RESUMABLE_BATCH;
    }


    private boolean handleSuccessfulExecution(PublicAPI tools, DataFlowRunConfig runConfig, DataFlowExecutionResult executionResult) {
        return threadCompletionHandler.handle(tools, ThreadExecutionResult.from(runConfig.getRunId(), runConfig.getServiceInstanceName(), getRunType(), executionResult));
    }

    private void initializeFetchSize(PublicAPI tools, DataFlowRunConfig runConfig, String runId) {
        // Batch size is half the run's partitions per suggested worker, never below 10: for 1000
        // partitions and a suggestion of 5, 1000 / 5 / 2 gives 100; for 40 and 4 it gives 5,
        // raised to 10. A suggestion of zero throws ArithmeticException, which executePartitions
        // reports as an initialization failure.
        int suggestedPartitionCount = runConfig.calculateBestNumberOfPartitions(deployment, serviceConfig);

        RuntimeData runtimeData = this.persistenceManager.getRuntimeDataPersistence().getForRun(tools, runId).orElseThrow(() -> new IllegalStateException(String.format("Attempting to start batch run [%s] without run time data.", runId)));

        long partitionsCount = runtimeData.getAdditionalRuntimeData().getNumberOfPartitions();

        partitionsToFetch = Math.max(10, (int) (partitionsCount / suggestedPartitionCount / 2));

        log.debug("Will begin querying partitions to lock with batch size: [{}]", partitionsToFetch);
    }


    private void calculatePartitionFetchSize() {
        // Shrinks the batch in proportion to the lock success rate, only when misses exceed hits
        // and the size is above 1. With 2 hits, 6 misses and a size of 10, (2 / 6) * 10 truncates
        // to 3; with 0 hits the result 0 is raised to 1. The size never grows again, and at 1 it
        // stays fixed.
        if (partitionsToFetch > 1 && partitionLockMiss > 0 && partitionLockMiss > partitionLockHit) {
            partitionsToFetch = (int) (((double) partitionLockHit / partitionLockMiss) * partitionsToFetch);
            if (partitionsToFetch < 1) {
                partitionsToFetch = 1;
            }
            log.debug("Was able to lock {} partitions and missed {}. Reduced the partitions batch size to {}", partitionLockHit, partitionLockMiss, partitionsToFetch);
            // Counters restart so the next adjustment judges only lock attempts made at the new
            // size.
            partitionLockMiss = 0L;
            partitionLockHit = 0L;
        }

    }

    /**
     * Tries the partitions in list order and stops at the first one locked, counting one hit for
     * it and one miss for each earlier failure. It returns null when every lock fails, the list is
     * empty, or the run stops mid-list.
     */
    private Partition tryToLockOneOf(PublicAPI tools, String runId, List<Partition> partitions) {
        Partition lockedPartition;
        for (Partition partition : partitions) {
            if (!canExecute(tools, runId)) {
                break;
            }

            lockedPartition = tryToLock(tools, runId, partition);
            if (lockedPartition != null) {
                partitionLockHit += 1;
                return lockedPartition;
            }
            partitionLockMiss += 1;
        }
        return null;
    }
}
