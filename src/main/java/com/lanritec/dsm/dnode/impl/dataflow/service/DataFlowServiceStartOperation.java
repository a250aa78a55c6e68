/*
 * Starts the data flow service on a node and, on the server side, first handles migration of
 * stored run data. The server path repeatedly asks the migration tool for a migration to perform,
 * waiting between attempts through the injectable delay while a migration is reported in progress
 * and the service is not shutting down. A migration that is obtained streams stored work objects
 * through an inner subscriber that migrates each one and counts outcomes. Afterwards, runs
 * reported as lacking runtime data are restarted under their own user and access group. Both
 * server and client paths then ensure the metrics stream exists and complete with no values.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.util.migration.DataFlowRunMigration;
import com.lanritec.dsm.dnode.impl.dataflow.util.migration.DataFlowRunMigrationException;
import com.lanritec.dsm.dnode.impl.dataflow.util.migration.DataFlowRunMigrationTool;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.stream.StreamCategory;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowServiceStartOperation extends StartOperation {

    private static final Logger log = LoggerFactory.getLogger(DataFlowServiceStartOperation.class);

    private final RunPersistence runPersistence;

    private final DataFlowRunMigrationTool migrationTool;

    private final StreamAPI streamAPI;

    /**
     * Receives the zero-based attempt number of the migration wait loop; the default handler waits
     * only from the second attempt on.
     */
    private final Consumer<Long> delay;

    private final DataFlowRunManager runManager;

    /**
     * Uses DefaultDelayHandler, so retries wait five seconds each unless the service is shutting
     * down.
     */
    DataFlowServiceStartOperation(
        DsmService.StateSettableDsmService service,
        RunPersistence runPersistence,
        DataFlowRunMigrationTool migrationTool,
        StreamAPI streamAPI, DataFlowRunManager runManager) {
        this(service, runPersistence, migrationTool, streamAPI, new DefaultDelayHandler(), runManager);
    }

    DataFlowServiceStartOperation(
        DsmService.StateSettableDsmService service,
        RunPersistence runPersistence,
        DataFlowRunMigrationTool migrationTool,
        StreamAPI streamAPI,
        Consumer<Long> delay, DataFlowRunManager runManager) {
        super(service);
        this.runPersistence = runPersistence;
        this.migrationTool = migrationTool;
        this.streamAPI = streamAPI;
        this.delay = delay;
        this.runManager = runManager;
    }

    @Override
    public DataObservable<Void> startServer(String replacesNode) {
        // The emitter runs the whole startup sequence and then completes the subscriber without
        // emitting any value.
        return DataObservables.create((DataEmitter<Void>) (tools, subscriber) -> {
            long attempt = 0;
            do {
                // An empty result means no migration was handed to this node on this attempt.
                Optional<DataFlowRunMigration> migration = migrationTool.tryAssign();
                if (migration.isPresent()) {
                    runPersistence.getWorkObjects(tools)
                            .transform((t, record) -> DataFlowRunMigration.MigrationData.from(record))
                            .subscribe(tools, new DataFlowRunMigrationSubscriber(migration.get()));
                    // Once a migration subscription is set up, no further assignment attempts are
                    // made.
                    break;
                }
                // Attempts count 0, 1, 2 and so on, so the first pass never waits and each later
                // pass waits per the delay handler.
                delay.accept(attempt++);
            } while (!ServiceHelper.isShuttingDown() && migrationTool.migrationInProgress());

            // Reached whether the loop ended by obtaining a migration, by shutdown, or because no
            // migration is in progress.
            handleManagedRunsWithoutRuntimeData(tools);
            createMetricsStream();
            subscriber.onCompleted(tools);
        });
    }

    private void handleManagedRunsWithoutRuntimeData(PublicAPI tools) {
        // Each emitted id is looked up again; ids without a stored config are logged and skipped,
        // the others are restarted one by one.
        runPersistence.getRunsWithoutRuntimeData(tools).subscribe(tools, new DataSubscriber<String>() {
            @Override
            public void onNext(PublicAPI tools, String runId) {
                com.google.common.base.Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(tools, runId);
                if (runConfig.isPresent()) {
                    handleRunStuckWithoutRuntimeData(runConfig.get());
                } else {
                    log.error("Unable to get run config for a run [{}] stuck without runtime data", runId);
                }
            }
        });
    }

    private void handleRunStuckWithoutRuntimeData(DataFlowRunConfig runConfig) {
        log.info("Trying to start run [{}] stuck without runtime data", runConfig.getRunId());

        // Runs the start under the run's own user id and access group rather than the service's.
        ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>(runConfig.getUserId(), runConfig.getAccessGroup()) {
            @Override
            public Void run(PublicAPI tools) throws Exception {
                // Start failures are caught here, so one failing run does not stop the remaining
                // ids from being handled.
                try {
                    runManager.start(tools, runConfig);
                } catch (Exception e) {
                    log.error("Unable to start run [{}]", runConfig.getRunId(), e);
                }
                return null;
            }
        });
    }

    @Override
    public DataObservable<Void> startClient() {
        return DataObservables.create((DataEmitter<Void>) (tools, subscriber) -> {
            createMetricsStream();
            subscriber.onCompleted(tools);
        });
    }

    /**
     * Creates the "df_run_metrics" stream in the compacted system category; any exception is
     * logged and swallowed so startup still completes.
     */
    private void createMetricsStream() {
        try {
            streamAPI.create().stream("df_run_metrics", StreamCategory.COMPACTED_SYSTEM.getName());
        } catch (Exception e) {
            log.error("Could not initialize metrics stream", e);
        }
    }

    /**
     * Migrates each streamed record and keeps counts that are only reported when the stream
     * completes.
     */
    private class DataFlowRunMigrationSubscriber extends DataSubscriber<DataFlowRunMigration.MigrationData> {

        private final DataFlowRunMigration migration;
        /**
         * Set in onInit and subtracted in onCompleted to give the migration duration in
         * milliseconds.
         */
        private long startTime;

        /**
         * Counts every record, including null ones, so success plus failure can be lower than this
         * total; for example 10 records with one null and one failing give 10 processed, 8
         * migrated, 1 failed.
         */
        private long totalProcessedRuns = 0;
        private long numSuccessfullyMigratedRuns = 0;
        private long numFailedMigratedRuns = 0;

        DataFlowRunMigrationSubscriber(DataFlowRunMigration migration) {
            this.migration = migration;
        }

        @Override
        public void onInit(PublicAPI tools) {
            log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Migrating data flow runs from [{}] to [{}]", migration.fromVersion(), migrationTool.getCurrentVersion());
            startTime = System.currentTimeMillis();
            super.onInit(tools);
        }

        @Override
        public void onNext(PublicAPI tools, DataFlowRunMigration.MigrationData migrationData) {
            try {
                // Null migration data is counted as processed but not migrated
                onNextInternal(tools, migrationData);
            } catch (Throwable t) {
                // Catches anything other than a migration exception from onNextInternal, so one
                // bad record does not end the subscription.
                log.error("Exception during run migration for [{}]", migrationData.getWorkObject().getString("pyID"), t);
                numFailedMigratedRuns++;
            }

        }

        private void onNextInternal(PublicAPI tools, DataFlowRunMigration.MigrationData migrationData) {
            totalProcessedRuns++;

            if (migrationData == null) {
                return;
            }

            try {
                migration.migrate(tools, migrationData);
                numSuccessfullyMigratedRuns++;
            } catch (DataFlowRunMigrationException e) {
                log.error("Could not migrate run [{}] to {}", e.getRunId(), migrationTool.getCurrentVersion(), e);
                numFailedMigratedRuns++;
            }
        }

        @Override
        public void onCompleted(PublicAPI tools) {
            // The tool is told of success on completion regardless of how many records failed.
            migrationTool.onSuccess();
            long totalTime = System.currentTimeMillis() - startTime;
            log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Completed migration of {} data flow runs to version {} in {} ms.", totalProcessedRuns, migrationTool.getCurrentVersion(), totalTime);
            log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Migrated {} runs successfully, and failed to migrate {} runs.", numSuccessfullyMigratedRuns, numFailedMigratedRuns);
            super.onCompleted(tools);
        }

    }

    /**
     * Default delay: skips waiting on attempt 0 or while the service is shutting down, otherwise
     * sleeps five seconds.
     */
    static class DefaultDelayHandler implements Consumer<Long> {

        @Override
        public void accept(Long attempt) {

            if (attempt > 0L && !ServiceHelper.isShuttingDown()) {
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before rethrowing the interruption as an
                    // unchecked exception, which ends the wait loop.
                    Thread.currentThread().interrupt();
                    log.error("Interrupted while waiting for migration to finish in the cluster", e);
                    throw Throwables.propagate(e);
                }
            }

        }

    }

}
