/*
 * Aggregates the metrics of every worker thread of one run on this node and pushes the result
 * onward. Each flush merges the per-thread DataFlow metrics, starting from the stale pre-resume
 * snapshot if there is one, publishes the aggregate to the df_run_metrics stream when its last
 * update time changed, hands it to MetricsMonitoring and lets the RunAlertGenerator compare it
 * with the previous interval. init should run first so the database row exists; close does a final
 * flush, writes the aggregate to the database, clears the threads and removes the run from
 * monitoring.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.Warning;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.DataFlowMetricsStreamWrapper;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.config.PublisherConfig;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the maintenance of all metric information for a single dataflow run. Collects the dataflow metrics of the
 * registered {@link DataFlowThreadContext}s, publishes them to the metrics stream and persists them as {@link Metrics}.
 *
 * Also responsible for the calculation of alarmable conditions with an {@link RunAlertGenerator} instance.
 */
public class RunMetricsManager {

    private static final Logger log = LoggerFactory.getLogger(RunMetricsManager.class);

    private final String runId;
    private final String nodeId;
    private final MetricsPersistence metricsPersistence;
    /**
     * Keyed by processing thread, so registering a context for the same thread replaces the
     * earlier one.
     */
    private final ConcurrentMap<Thread, DataFlowThreadContext> contexts;
    private final RuntimeDataPersistence runtimeDataPersistence;
    /**
     * Stale form of the metrics saved before a resume, or null for a fresh run; it is the base
     * every flush merges into.
     */
    private final DataFlowMetrics metricsBeforeResume;
    private final boolean alreadyInserted;
    private final MetricsMonitoring metricsMonitoring;
    private final AtomicBoolean initialized;
    private final RunAlertGenerator runAlertGenerator;
    private final DataFlowMetricsStreamWrapper metricsWrapper;
    /**
     * Set after the first shape-mismatch warning, so the warning is written once per manager and
     * the alert generator gets a reset only on that flush.
     */
    private volatile boolean hasLoggedMetricsReset;
    /**
     * Last update time of the aggregate that was published; an aggregate with the same time is not
     * sent again.
     */
    private final AtomicLong lastMetricsUpdateTime;
    /**
     * Created lazily; volatile so the unlocked null check in getOrTryToCreatePublisher sees a
     * publisher set by another thread.
     */
    private volatile Publisher publisher;


    public RunMetricsManager(final String runId, final String nodeId, final DataFlowMetricsStreamWrapper metricsStreamWrapper,
                             final MetricsPersistence metricsPersistence, final RuntimeDataPersistence runtimeDataPersistence,
                             final DataFlowMetrics metricsBeforeResume, final boolean alreadyInserted,
                             final RunAlertGenerator runAlertGenerator, final MetricsMonitoring metricsMonitoring) {
        this.runId = runId;
        this.nodeId = nodeId;
        this.metricsPersistence = metricsPersistence;
        this.runtimeDataPersistence = runtimeDataPersistence;
        this.metricsBeforeResume = metricsBeforeResume == null ? null : metricsBeforeResume.asStale();
        this.alreadyInserted = alreadyInserted;
        this.metricsMonitoring = metricsMonitoring;

        initialized = new AtomicBoolean();
        contexts = new ConcurrentHashMap<>();
        lastMetricsUpdateTime = new AtomicLong(0L);

        this.metricsWrapper = metricsStreamWrapper;

        this.runAlertGenerator = runAlertGenerator;

        hasLoggedMetricsReset = false;
    }

    public void init(final PublicAPI tools) {
        // The compare-and-set makes only the first init call insert; an empty metrics row is
        // inserted only for a run that is neither resumed nor already stored.
        if (initialized.compareAndSet(false, true)) {
            if (metricsBeforeResume == null && ! alreadyInserted) {
                metricsPersistence.insert(tools, Metrics.newBuilder(runId, nodeId).build());
            }
        }
        // Runs on every init call, outside the guard; the generator's throttler decides whether
        // this snapshot becomes its baseline.
        runAlertGenerator.init(metricsBeforeResume);
    }

    DataFlowMetrics getMetricsBeforeResume() {
        return metricsBeforeResume;
    }

    public void registerWorkerThread(final DataFlowThreadContext dataFlowThread) {
        contexts.put(dataFlowThread.getProcessingThread(), dataFlowThread);
    }

    public void close(PublicAPI tools) {
        flushToStreamAndDatabase(tools);
        // Cleared after the final flush, so later flushes return empty without touching the worker
        // data flows.
        contexts.clear();
        metricsMonitoring.remove(runId);
    }

    /**
     * Interval flush: stream, monitoring and alerts only; the database is written only by close.
     */
    public void flush(PublicAPI tools) {
        flushToStream(tools);
    }

    private void flushToStreamAndDatabase(PublicAPI tools) {
        try {
            // Nothing is written when flushToStream yields no metrics, for example with no
            // registered threads or after a failure.
            flushToStream(tools).ifPresent(dataflowMetrics ->
                    metricsPersistence.update(tools,
                            Metrics.newBuilder(runId, nodeId)
                            .withMetricsUpdateTime(dataflowMetrics.getLastUpdateTime())
                            .withMetrics(dataflowMetrics.asJson(false))
                            .build()));
        } catch(final Throwable t) {
            log.error("Could not persist final metrics for run [{}]", runId, t);
        }
    }

    private Optional<DataFlowMetrics> flushToStream(PublicAPI tools) {
        try {
            if (contexts.isEmpty()) {
                return Optional.empty();
            }
            DataFlowMetrics aggregatedMetrics = metricsBeforeResume;
            // Lag on the stored pre-resume snapshot is set to 0 on every flush before any thread
            // metrics are merged into it.
            if(aggregatedMetrics != null) aggregatedMetrics.setLag(0);
            boolean isReset = false;
            for (DataFlowThreadContext context : contexts.values()) {
                DataFlow dataFlow = context.getDataFlow();
                if(aggregatedMetrics == null) {
                    aggregatedMetrics = dataFlow.getMetrics();
                }
                else {
                    // When shapes cannot merge, the warning and the reset flag happen only once;
                    // the merge is still performed.
                    if (!aggregatedMetrics.canMerge(dataFlow.getMetrics())) {
                        if (!hasLoggedMetricsReset) {
                            addShapeMetricsChangedWarning(tools, nodeId);
                            hasLoggedMetricsReset = true;
                            isReset = true;
                        }
                    }

                    aggregatedMetrics = aggregatedMetrics.merge(dataFlow.getMetrics());
                }
                // Check for every data flow instance/run instances.
                dataFlow.checkAndIssueAlerts(runId, nodeId);
            }

            // Publish the aggregated metrics from all the data flow instances to pulse data flow stream
            publishMetricsToStream(aggregatedMetrics);

            if (aggregatedMetrics != null) {
                metricsMonitoring.collect(runId, aggregatedMetrics);
            }

            // With isReset true the generator takes this aggregate as its new baseline and
            // restarts its interval instead of comparing.
            runAlertGenerator.checkAndIssueAlerts(nodeId, aggregatedMetrics, isReset);

            return Optional.ofNullable(aggregatedMetrics);
        }
        catch(final Throwable t) {
            // Any failure is logged and turned into an empty result so the next interval tries
            // again.
            log.warn("Could not persist metrics for run [{}]. Will try again on the next interval", runId, t);
            return Optional.empty();
        }
    }

    private void publishMetricsToStream(DataFlowMetrics aggregatedMetrics){
        // Publishes only a non-null aggregate whose last update time differs: with 1000 stored, an
        // aggregate at 1000 is skipped and one at 1005 is published and 1005 stored. Without a
        // publisher the time is not stored, so the next flush retries.
        if (aggregatedMetrics != null && lastMetricsUpdateTime.get() != aggregatedMetrics.getLastUpdateTime()) {
            getOrTryToCreatePublisher().ifPresent(metricsPublisher -> {
                metricsWrapper.publish(publisher, runId, nodeId, aggregatedMetrics);
                lastMetricsUpdateTime.set(aggregatedMetrics.getLastUpdateTime());
            });
        }
    }

    private Optional<Publisher> getOrTryToCreatePublisher() {
        if(publisher == null) {
            synchronized (this) {
                // The second null check inside the lock keeps two threads from both creating a
                // publisher. If the wrapper returns none, the field stays null and the next call
                // tries again; 5 seconds are passed as 5,000 ms.
                if(publisher == null) {
                    final PublisherConfig publisherConfig = PublisherConfig.forStream("df_run_metrics")
                            .withDeliveryStrategy(DeliveryStrategy.AtLeastOnce)
                            .create();
                    publisher = metricsWrapper.getPublisher(publisherConfig, "metricsPublisher_" + runId, TimeUnit.SECONDS.toMillis(5L)).orElse(null);
                }
            }
        }
        return Optional.ofNullable(publisher);
    }

    private void addShapeMetricsChangedWarning(final PublicAPI tools, final String nodeId) {
        log.error("[NodeId: {}] Cannot merge data flow shape metrics with metrics from before resume, resetting shape metrics for this node.", nodeId);

        final Optional<RuntimeData> runtimeData = runtimeDataPersistence.getForRun(tools, runId);
        // The warning is recorded only when runtime data exists for the run; it is added to a
        // copy, which is written back with compareAndSwap.
        if(runtimeData.isPresent()){
            final Warning warning = new Warning("[NodeId: " + nodeId +"] resetting shape metrics because the data flow shapes changed.");
            final RuntimeData runtimeDataWithWarning = RuntimeData.newBuilder(runtimeData.get()).addWarning(warning).build();
            runtimeDataPersistence.compareAndSwap(tools, runtimeDataWithWarning, "pyAdditionalData");
        }
    }
}
