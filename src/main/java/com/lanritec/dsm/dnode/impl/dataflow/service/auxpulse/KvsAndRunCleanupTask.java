/*
 * Runs once a day and does two kinds of cleanup. First it reads run IDs out of two KVS key trees,
 * one for stream partitions and one for batch threads. It passes each ID whose persisted run is in
 * a final state of the matching type to stateUpdater.cleanUpKvs. Then it deletes runs whose last
 * update is older than a dynamic setting, which defaults to 30 days. The three steps run in order.
 * An exception that reaches execute skips the steps after it, is logged, and triggers hurryUpTask.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.model.Value;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans up KVS entries left behind by data flow runs that are already in a final state, and deletes data flow runs
 * that are older than a configurable threshold.
 */
public class KvsAndRunCleanupTask extends PulseTask.BasicPulseTask {

    private static Logger log = LoggerFactory.getLogger(KvsAndRunCleanupTask.class);
    public static final String NAME = "KvsAndRunCleanupTask";

    /**
     * Passed as the fallback when the dynamic setting is read.
     */
    static final int DEFAULT_MAX_DAYS_TO_KEEP_RUNS = 30;
    private static final String MAX_DAYS_TO_KEEP_RUNS_DDS = "dataflow/run/maxDaysToKeepRuns";

    private final RunPersistence runPersistence;
    /**
     * Package-private, unlike the other fields, so code in the same package can reach the updater.
     */
    final PulseTask.StateUpdater stateUpdater;
    private final TaskDispatcher taskDispatcher;
    private final KeyValueStore keyValueStore;
    private final Clock clock;
    private final DataFlowRunManager runManager;
    private final MetricsPersistence metricsPersistence;

    @Inject
    public KvsAndRunCleanupTask(TaskParameters taskParameters, DataFlowRunManager runManager, Clock clock) {
        super(NAME, taskParameters.getExecutionTracker());
        this.runPersistence = taskParameters.getRunPersistence();
        this.stateUpdater = taskParameters.getStateUpdater();
        this.taskDispatcher = taskParameters.getTaskDispatcher();
        this.keyValueStore = taskParameters.getKeyValueStore();
        this.runManager = runManager;
        this.metricsPersistence = taskParameters.getPersistenceManager().getMetricsPersistence();
        this.clock = clock;
    }

    @Override
    public void execute(PublicAPI tools) {
        try {
            // Runs in a final state may still have remaining KVS entries
            cleanUpKvsEntries(tools, getStreamRunIdsFromKvs(),
                    runPersistence.queryRuns()
                            .withRunStates(RunState.STOPPED, RunState.FAILED)
                            .withRunTypes(RuntimeData.RunType.RESUMABLE_STREAMABLE));
            cleanUpKvsEntries(tools, getBatchRunIdsFromKvs(),
                    runPersistence.queryRuns()
                            .withRunStates(RunState.STOPPED, RunState.FAILED, RunState.COMPLETED, RunState.COMPLETED_WITH_FAILURES)
                            .withRunTypes(RuntimeData.RunType.RESUMABLE_BATCH, RuntimeData.RunType.NON_RESUMABLE_BATCH));
            // Check if the runs in the database should also be removed because they're too old
            cleanupOldDataFlowRuns(tools);
        } catch (Exception e) {
            log.error("Failed to query all kvs entries for cleanup", e);
            hurryUpTask();
        }
    }

    @Override
    public Duration getInterval() {
        return Duration.ofDays(1);
    }

    /**
     * @return Set of runIds in partition KVS entries
     */
    private Set<String> getStreamRunIdsFromKvs() {
        // Keys are split on "/" and begin with a slash, so element 0 is empty. For
        // /dataflow/partitions/R1/p0 the parts are "", dataflow, partitions, R1, p0, and index 3
        // gives R1.
        return getRunIdsFromKvs("/dataflow/partitions", 3);
    }

    /**
     * @return Set of runIds in node KVS entries
     */
    private Set<String> getBatchRunIdsFromKvs() {
        // The prefix has one more segment than the partition tree, so for
        // /dataflow/batch/threads/R1 index 4 gives R1.
        return getRunIdsFromKvs("/dataflow/batch/threads", 4);
    }

    private Set<String> getRunIdsFromKvs(String key, int runIdPosition) {
        Set<String> runIdsInKvs = new HashSet<>();
        try {
            ImmutableList<Value> runValues = keyValueStore.getAll(key);
            for (Value runKvsEntry : runValues) {
                // A key with too few segments throws ArrayIndexOutOfBoundsException, which execute
                // catches. The set collapses the many entries of one run into a single ID.
                String runId = runKvsEntry.getKey().split("/")[runIdPosition];
                runIdsInKvs.add(runId);
            }
        } catch (KeyValueStoreException e) {
            // Wraps the checked exception unchecked so it reaches the catch in execute, which
            // stops the remaining steps.
            throw Throwables.propagate(e);
        }
        return runIdsInKvs;
    }

    private void cleanUpKvsEntries(PublicAPI tools, Set<String> kvsRunIds, RunPersistence.QueryBuilder queryBuilder) {
        // With no run IDs in the KVS, no query is sent.
        if (kvsRunIds.isEmpty()) {
            return;
        }
        // The query narrows the KVS IDs to persisted runs with the given states and types. IDs
        // whose run is missing or still active get no cleanup.
        queryBuilder.withRunIds(kvsRunIds.toArray(new String[0]))
                .getRuns()
                .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunInternal next) {
                        KvsAndRunCleanupTask.this.stateUpdater.cleanUpKvs(next.getRunId(), next.getRunType());
                    }
                });
    }

    private void cleanupOldDataFlowRuns(PublicAPI tools) {
        // Read on every execution, so a changed setting applies from the next daily run.
        final int maxDaysToKeepRuns = ServiceHelper.getSettingsProvider()
            .getDynamicSystemSetting(MAX_DAYS_TO_KEEP_RUNS_DDS, DEFAULT_MAX_DAYS_TO_KEEP_RUNS);

        // The state filter is every RunState whose isEndState is true. The age of these runs comes
        // from the last update time in their runtime data.
        runPersistence.queryRuns()
            .withRunStates(Arrays.stream(RunState.values()).filter(RunState::isEndState).toArray(RunState[]::new))
            .withRunTypes(RuntimeData.RunType.NON_RESUMABLE_BATCH, RuntimeData.RunType.RESUMABLE_BATCH,
                    RuntimeData.RunType.RESUMABLE_STREAMABLE)
            .getRuns()
            .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {

                @Override
                public void onNext(PublicAPI tools, DataFlowRunInternal run) {
                    KvsAndRunCleanupTask.this.deleteOldRunIfTooOld(tools, run, maxDaysToKeepRuns,
                            () -> KvsAndRunCleanupTask.this.getLastUpdateTime(run));
                }
            });

        // Single-case runs are filtered by type only, with no state filter, and their age comes
        // from stored metrics instead.
        runPersistence.queryRuns()
            .withRunTypes(RuntimeData.RunType.SINGLE_CASE)
            .getRuns()
            .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(getName(), taskDispatcher) {

                @Override
                public void onNext(PublicAPI tools, DataFlowRunInternal run) {
                    KvsAndRunCleanupTask.this.deleteOldRunIfTooOld(tools, run, maxDaysToKeepRuns,
                            () -> KvsAndRunCleanupTask.this.getLastUpdateTimeForSingleCase(tools, run));
                }
            });

    }

    /**
     * Takes the newest lastUpdateTime across all metrics records of the run, for example max of
     * 1000 and 5000 gives 5000 ms. With no metrics it falls back to the activation time, or null.
     */
    final Date getLastUpdateTimeForSingleCase(PublicAPI tools, DataFlowRunInternal run) {
        List<Long> lastUpdateTimes = metricsPersistence
            .getForRun(tools, run.getRunId())
            .transform((publicApi, metrics) -> DataFlowMetrics.from(metrics.getMetricsJson()))
            .transform((publicApi, dfMetrics) -> dfMetrics.getLastUpdateTime())
            .toList(tools);

        return lastUpdateTimes.isEmpty() ?
            run.getRuntimeData().getActivationTime().orElse(null) :
            new Date(Collections.max(lastUpdateTimes));
    }

    /**
     * When runtime data has no last update time, this logs a warning and uses the activation time,
     * which may also be absent and give null.
     */
    final Date getLastUpdateTime(DataFlowRunInternal run) {
        Optional<Date> lastUpdateTime = run.getRuntimeData().getLastUpdateTime();
        if (!lastUpdateTime.isPresent()) {
            log.warn("No last update time present for run [{}]", run.getRunId());
            return run.getRuntimeData().getActivationTime().orElse(null);
        }

        return lastUpdateTime.get();
    }

    final void deleteOldRunIfTooOld(PublicAPI tools, DataFlowRunInternal run, int maxDaysToKeep,
        Supplier<Date> getLastUpdateTime) {
        Date lastUpdateTime = getLastUpdateTime.get();
        // A null time means the run is never deleted. With maxDaysToKeep 30 and a last update at
        // T, deletion happens only once the clock is strictly after T plus 2,592,000 seconds.
        if ((lastUpdateTime != null) &&
            lastUpdateTime.toInstant()
                .plusSeconds(TimeUnit.DAYS.toSeconds(maxDaysToKeep))
                .isBefore(clock.instant())) {
            log.info("Deleting run [{}] which is older than {} days", run.getRunId(), maxDaysToKeep);
            // Deletes with the task's own tools. No per-user PRPC context is set up here.
            runManager.delete(tools, run.getRunId());
        }
    }
}
