package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.fnx.stream.api.PollingSubscriber;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.api.SubscriberMessage;
import com.lanritec.fnx.stream.api.Subscription;
import com.lanritec.fnx.stream.api.config.SubscriberConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the latest metrics from the stream to the database.
 *
 * Subscribes to the metrics stream and buffer updates. Every 30 seconds, buffered
 * metrics get persisted to the database.
 */
public class PersistMetricsTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(PersistMetricsTask.class);

    public static final String NAME = "PersistMetricsTask";
    private static final Duration INTERVAL = Duration.ofSeconds(30);

    // ****** DataFlow Metrics Stream definition ******
    public static final String STREAM_NAME = "df_run_metrics";
    public static final String MESSAGE_KEY_DELIMITER = "!=!";

    /**
     * Obtained once in the constructor; execute only waits on it until it first succeeds.
     */
    private final Future<Subscription> subscriptionFuture;
    private final MetricsPersistence metricsPersistence;
    private final DataFlowMetricsStreamWrapper streamMetricsWrapper;
    private final SubscriberConfig subscriberConfig;
    private final AtomicReference<Subscription> metricsSubscription;
    private final AtomicBoolean isRunning;

    @Inject
    PersistMetricsTask(TaskParameters taskParameters, StreamAPI streamAPI,
            DataFlowMetricsStreamWrapper metricsStreamWrapper) {
        super(NAME, taskParameters.getExecutionTracker());
        this.metricsPersistence = taskParameters.getMetricsPersistence();
        this.streamMetricsWrapper = metricsStreamWrapper;
        this.subscriberConfig = SubscriberConfig.onStreams(STREAM_NAME).readEarliest().create();

        this.subscriptionFuture = streamAPI.create().persistentSubscription("df_run_metrics_subscription");
        this.metricsSubscription = new AtomicReference<>(null);
        this.isRunning = new AtomicBoolean(false);
    }

    @Override
    public void execute(PublicAPI tools) {
        // Initialize subscription if not done yet
        try {
            if (metricsSubscription.get() == null) {
                // Waits at most 5 seconds; on timeout or failure this pass returns and a later
                // call retries.
                metricsSubscription.set(subscriptionFuture.get(5, TimeUnit.SECONDS));
            }
        } catch (Exception e) {
            log.error("Could not initialize stream metrics subscription", e);
            return;
        }

        // Set before the loop so stop() called from another thread ends it; the loop also exits on
        // interrupt.
        isRunning.set(true);
        // Create table and buffer metrics for consolidation
        // We keep just the most recent update for each run and node combo
        Table<String, String, String> deduplicatedJson = HashBasedTable.create();

        // The poll loop keeps running inside a single execute call, so the subscriber is closed
        // only when the loop ends.
        try (PollingSubscriber pollingSubscriber = metricsSubscription.get().pollingSubscriber(subscriberConfig)) {
            while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                List<SubscriberMessage> messages = streamMetricsWrapper.poll(pollingSubscriber, 10);

                // Buffer metrics
                for(SubscriberMessage message : messages) {
                    // Keys must have the form runId + "!=!" + nodeId; a key without the delimiter
                    // throws ArrayIndexOutOfBoundsException.
                    String[] key = stringFromBytes(message.key()).split(MESSAGE_KEY_DELIMITER);
                    String runId = key[0];
                    String nodeId = key[1];
                    String json = stringFromBytes(message.payload());
                    // Later messages for the same run and node overwrite earlier ones, so only the
                    // latest payload is persisted.
                    deduplicatedJson.put(runId, nodeId, json);
                }

                // Persist buffer to the database if enough time has passed since the last execution
                if (shouldPersistMetrics()) {
                    try {
                        // Mark metrics task as "executing" while persisting
                        this.executing();
                        persist(tools, deduplicatedJson);
                    } catch (RuntimeException e) {
                        log.error("Could not persist buffered metrics, keeping them for the next attempt", e);
                    } finally {
                        // Mark metrics task as "executed" once the iteration is complete
                        this.executed();
                    }
                }
            }
        }
    }

    /**
     * Determine if too much time has passed since the last execution
     * @return true if too much time has passed since the last execution and metrics should be persisted
     */
    private boolean shouldPersistMetrics() {
        // E.g. last executed at 1000 ms with a 30 s interval: persists only once the clock passes
        // 31000 ms.
        return getExecutionTracker().getClock().millis() >
                getExecutionTracker().lastExecuted().toEpochMilli() + getInterval().toMillis();
    }

    @VisibleForTesting
    void persist(PublicAPI tools, Table<String, String, String> deduplicatedJson) {
        // Transform buffered json into Metrics object
        List<Metrics> toUpdate = new ArrayList<>();
        for (Table.Cell<String, String, String> jsonMetrics : deduplicatedJson.cellSet()) {
            String runId = jsonMetrics.getRowKey();
            String nodeId = jsonMetrics.getColumnKey();
            long lastMetricsUpdateTime = DataFlowMetrics.from(jsonMetrics.getValue()).getLastUpdateTime();

            toUpdate.add(Metrics.newBuilder(runId, nodeId)
                    .withMetrics(jsonMetrics.getValue())
                    .withMetricsUpdateTime(lastMetricsUpdateTime)
                    .build());
        }

        // Save metrics to the database
        if(log.isDebugEnabled()) {
            log.debug("Saving [{}] metrics to the database", toUpdate.size());
            for(Metrics metrics : toUpdate) {
                log.debug("Updating metrics for run [{}] for node [{}] with last update time [{}]",
                        metrics.getRunId(), metrics.getNode(), metrics.getLastUpdateTime());
            }
        }

        // Writes in batches of at most 250 rows; an empty buffer makes no update call.
        List<List<Metrics>> batchedUpdates = Lists.partition(toUpdate, 250);
        for (List<Metrics> batchUpdate : batchedUpdates) {
            metricsPersistence.update(tools, batchUpdate);
        }

        // Empty the local buffer once all metrics are saved to the database
        deduplicatedJson.clear();
    }

    private String stringFromBytes(byte[] input) {
        return new String(input, Charsets.UTF_8);
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public boolean shouldExecute() {
        // Never scheduled as a normal pulse; the task runs its own loop inside execute.
        return false;
    }

    void stop() {
        isRunning.set(false);
    }
}
