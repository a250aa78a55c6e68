/*
 * Buffers metrics reported by single case data flow runs in bounded in-memory deques, one per
 * SingleCaseDFKey, and later writes them to the metrics store as the run's user and access group.
 * collect runs alert checks and appends each report to its key's deque, dropping it when the deque
 * is full. aggregate folds each deque's current entries into one entry at the head, and flush
 * merges each deque's head entry into this node's stored metrics. Runs are created lazily and
 * their versions cached in idCache. A stored version whose update timestamp is older than the
 * incoming config's triggers resetMetrics, which clears the run and makes other nodes drop their
 * cached id.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Ticker;
import com.google.inject.Inject;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunConfigUpdate;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.SingleCaseErrorHandlerManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.ErrorsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It works as follows:
 * <ol>
 * <li>{@link #collect collects} metrics in a queue. Only one dequeue per SC key is maintained.</li>
 * <li>{@link #flush() Flushes} metrics from the queue to persistence. Flush is atomic, i.e. it locks persistence
 * for a given SC, reads existing metrics, updates, saves and removes it from queue.</li>
 * <li>{@link #aggregate() Aggregates} metrics in the queue. It works on a copy of the deque.
 * When it finishes it removes n first elements from the deque and pushes the aggregated metric from copy to top of the queue.
 * I.e. if during aggregation new metric arrived to queue the q will look like [aggregated, new, ...].</li>
 * </ol>
 */
public final class SingleCaseMetricsManager {

    static final Logger LOG = LoggerFactory.getLogger(SingleCaseMetricsManager.class);
    /**
     * Setting key for the flush interval returned by getSingleCaseFlushMetricsIntervalInSeconds.
     */
    private static final String DNODE_SINGLE_CASE_FLUSH_METRICS_IN_SECONDS =
            "dnode/single_case_flush_interval";
    /**
     * Default used when the flush interval setting is absent.
     */
    private static final int DNODE_DEFAULT_SINGLE_CASE_FLUSH_METRICS_IN_SECONDS = 300;
    /**
     * Setting key for the capacity of each per-key deque; it is read only once, in the
     * constructor.
     */
    static final String DNODE_SINGLE_CASE_QUEUE_LIMIT = "dnode/single_case_queue_size";
    /**
     * Setting key for the per-row alert target that getSLA turns into the SLA passed to the alert
     * generator.
     */
    static final String SINGLE_CASE_ALERT_PROPERTY =
            "dataflow/singlecase/alert/targetTimePerRow";
    /**
     * A non-positive value, including this default of -1, makes getSLA fall back to the data flow
     * execution KPI threshold.
     */
    static final int DEFAULT_SINGLE_CASE_ALERT_PROPERTY = -1;
    static final int DEQUE_SIZE_LIMIT = 2000;
    // Default max number of metrics containers to keep in memory per single case key, 4K
    static final int DNODE_DEFAULT_SINGLE_CASE_QUEUE_LIMIT = 4000;
    private final PrpcSettingsProvider settingsProvider;

    /**
     * Prefix handed to runPersistence.getOrCreate when createRun makes the run's work object.
     */
    public static final String SINGLE_CASE_ID_PREFIX = "SC";
    /**
     * Resolves the PublicAPI of the calling thread's container each time it is invoked, not once
     * at construction.
     */
    private static final Supplier<PublicAPI> DEFAULT_TOOLS_SUPPLIER = () -> ThreadContainer.get().getPublicAPI();

    private final SingleCaseAlertGenerator alertGenerator;
    /**
     * One bounded deque per key. Entries are added at the tail by collect and removed from the
     * head by flush and aggregate. A key's mapping is dropped only by deleteMetricsFromLocalQueue.
     */
    final ConcurrentMap<SingleCaseDFKey, Deque<MetricsContainer>> cache;
    private final RunPersistence runPersistence;
    private final RuntimeDataPersistence runtimeDataPersistence;
    private final MetricsPersistence metricsPersistence;
    private final ErrorsPersistence errorsPersistence;
    /**
     * Caches the run version (run id plus update timestamp) per key; getOrCreateRunId and flush
     * read it, and createRun and resetMetrics set it.
     */
    final SingleCaseRunIdCache idCache;
    /**
     * Cluster-level locks per key: a lock over the whole run config (createRun, resetMetrics) and
     * a lock over this node's metrics (flush).
     */
    final SingleCaseDataFlowLocks locks = new SingleCaseDataFlowLocks();
    /**
     * Queried on every getSLA call, so changes to the alert setting reach collect without a
     * restart.
     */
    private final Supplier<Integer> singleCaseAlertTimeSupplier;
    /**
     * Fixed at construction: deques created later still use this capacity even if the setting
     * changes.
     */
    private final int queueSizeLimit;
    /**
     * Counts dropped reports across all keys so the error log in collect fires only once per 1000
     * drops.
     */
    private final AtomicInteger queueMisses;

    /**
     * Production constructor; delegates with the thread-container PublicAPI supplier and the
     * system ticker.
     */
    @Inject
    public SingleCaseMetricsManager(
            RunPersistence runPersistence,
            RuntimeDataPersistence runtimeDataPersistence,
            MetricsPersistence metricsPersistence,
            ErrorsPersistence errorsPersistence,
            PrpcSettingsProvider settingsProvider) {
        this(runPersistence, runtimeDataPersistence, metricsPersistence, errorsPersistence, settingsProvider,
                DEFAULT_TOOLS_SUPPLIER, Ticker.systemTicker());
    }

    /**
     * Lets tests supply their own PublicAPI source and a ticker that drives alert timing.
     */
    @VisibleForTesting
    SingleCaseMetricsManager(
            RunPersistence runPersistence,
            RuntimeDataPersistence runtimeDataPersistence,
            MetricsPersistence metricsPersistence,
            ErrorsPersistence errorsPersistence,
            PrpcSettingsProvider settingsProvider,
            Supplier<PublicAPI> toolsSupplier,
            Ticker ticker) {
        this.runPersistence = runPersistence;
        this.runtimeDataPersistence = runtimeDataPersistence;
        this.metricsPersistence = metricsPersistence;
        this.errorsPersistence = errorsPersistence;
        this.idCache = new SingleCaseRunIdCache(toolsSupplier);
        this.cache = new ConcurrentHashMap<>();
        this.alertGenerator = new SingleCaseAlertGenerator(settingsProvider, ticker);
        this.settingsProvider = settingsProvider;
        this.singleCaseAlertTimeSupplier = settingsProvider.getCachedDynamicSystemSetting(
                SINGLE_CASE_ALERT_PROPERTY, DEFAULT_SINGLE_CASE_ALERT_PROPERTY);
        this.queueSizeLimit = settingsProvider.getDynamicSystemSetting(
                DNODE_SINGLE_CASE_QUEUE_LIMIT, DNODE_DEFAULT_SINGLE_CASE_QUEUE_LIMIT);
        this.queueMisses = new AtomicInteger(0);
    }

    /**
     * Reads the setting anew on each call, so the interval can change at runtime; 300 when unset.
     */
    public int getSingleCaseFlushMetricsIntervalInSeconds() {
        return settingsProvider.getDynamicSystemSetting(
                DNODE_SINGLE_CASE_FLUSH_METRICS_IN_SECONDS,
                DNODE_DEFAULT_SINGLE_CASE_FLUSH_METRICS_IN_SECONDS);
    }

    /**
     * Collects metrics for single case data flow.
     *
     * @param singleCaseDataFlowRunConfig run config
     * @param metrics                     metrics
     * @return true if the metrics have been successfully collected
     */
    public boolean collect(SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig, DataFlowMetrics metrics) {
        // Reports from run configs that map to the same key share one deque.
        SingleCaseDFKey key = SingleCaseDFKey.from(singleCaseDataFlowRunConfig);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[{}] received metrics:\n[{}]", key, metrics.asJson(true));
        }
        // Get, then putIfAbsent. If two threads race on a new key, the loser adopts the winner's
        // deque, so no report lands in a deque that is never stored.
        Deque<MetricsContainer> deque = this.cache.get(key);
        if (deque == null) {
            deque = new LinkedBlockingDeque<>(this.queueSizeLimit);
            Deque<MetricsContainer> existingValue = this.cache.putIfAbsent(key, deque);
            if (existingValue != null) {
                deque = existingValue;
            }
        }

        // Deferred: the run lookup, which may create the run under a cluster lock, happens only if
        // the supplier is invoked.
        Supplier<String> runId = () -> getOrCreateRunId(singleCaseDataFlowRunConfig).getRunId();
        // Alerts are checked before the offer, so a report that is then dropped because the deque
        // is full is still checked.
        this.alertGenerator.checkAndIssueAlerts(
                singleCaseDataFlowRunConfig.getRuleName(),
                runId,
                getNodeId(),
                metrics,
                new NodeMetricsSupplier(this, singleCaseDataFlowRunConfig),
                getSLA());
        // offer does not block; it returns false when the deque already holds queueSizeLimit
        // entries.
        if (!deque.offer(new MetricsContainer(singleCaseDataFlowRunConfig, metrics))) {
            // Example: drops 1 to 999 only log at info. The 1000th drop logs this error and resets
            // the counter to 0, so the next error comes after another 1000 drops from any key.
            if ((this.queueMisses.incrementAndGet() % 1000) == 0) {
                LOG.error("Cannot add metrics as single case metrics queue with capacity [{}] is full for key [{}]",
                        this.queueSizeLimit, key);
                this.queueMisses.set(0);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Dropping metric for key [{}] as single case queue with capacity [{}] is full:\n[{}]",
                        key, this.queueSizeLimit, metrics.asJson(true));
            }
            // false tells the caller the report was dropped and will never be persisted.
            return false;
        }
        return true;
    }

    /**
     * Example: a setting of 0 or -1 yields the KPI threshold; a setting of 500 yields 500.
     */
    private long getSLA() {
        long sla = this.singleCaseAlertTimeSupplier.get();
        if (sla <= 0) {
            sla = AlertUtils.KeyPerformanceIndicator.DATA_FLOW_EXECUTION.getThreshold();
        }
        return sla;
    }

    /**
     * Used by createRun when no run version is cached: removes pyWorkObjectID from the passed
     * config's page before wrapping it as a single case config.
     */
    private static SingleCaseDataFlowRunConfig withoutId(DataFlowRunConfig runConfig) {
        ClipboardPage runConfigPage = runConfig.getPage();
        runConfigPage.remove("pyWorkObjectID");

        return SingleCaseDataFlowRunConfig.builder(runConfig).build();
    }

    /**
     * Flushes the oldest metrics of each queue in the cache to persistence
     */
    public void flush() {
        // Writes at most one entry per deque per call: the head, which is the oldest entry or the
        // result of the last aggregate.
        for (Deque<MetricsContainer> metrics : this.cache.values()) {
            // Synchronizing on the deque keeps flush and aggregate from interleaving on the same
            // deque; collect's offers do not take this monitor.
            synchronized (metrics) {
                if (!metrics.isEmpty()) {
                    long now = System.currentTimeMillis();
                    // The entry is removed only after a successful write. On false, for example
                    // when the lock is busy, it stays at the head and is retried on the next
                    // flush.
                    if (flush(metrics.element())) {
                        metrics.remove();
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Flushed single case metrics in {}ms", System.currentTimeMillis() - now);
                        }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Metrics not flushed because lock could not be acquired");
                        }
                    }
                }
            }
        }
    }

    /**
     * Aggregates the metrics of each queue in the cache into a single metric
     */
    public void aggregate() {
        // Start time for the debug timing of the whole pass over all deques.
        long now = System.currentTimeMillis();
        for (Deque<MetricsContainer> metrics : this.cache.values()) {
            synchronized (metrics) {
                if (!metrics.isEmpty()) {
                    // LinkedList makes the repeated remove(0) of the aggregation cheap
                    List<MetricsContainer> copy = new LinkedList<>(metrics);
                    // Remembered before aggregate(copy) empties the list, so exactly the
                    // snapshotted entries can be removed afterwards.
                    int copySize = copy.size();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Going to perform aggregation of {} elements from {}",
                                copySize, copy.get(0).getRunConfig());
                    }
                    MetricsContainer aggregated = aggregate(copy);
                    // Only flush and aggregate remove entries, both under this monitor, and
                    // collect only adds at the tail. So the first copySize entries are exactly the
                    // snapshotted ones, and later arrivals stay.
                    remove(metrics, copySize);

                    // It uses Deque because on overloaded system it works like this:
                    // jobA adds metrics and copies the deq
                    // jobB adds metrics
                    // jobA finishes aggregation on copy and adds the aggregated object to deq.
                    // if this occurs it should be [aggregated, newest, rest]
                    // If collect refilled the bounded deque meanwhile, the newest entries are
                    // dropped to make room, as collect itself drops metrics when the deque is full.
                    while (!metrics.offerFirst(aggregated)) {
                        // Example: with capacity 4000 and a full deque snapshotted, 4000 entries
                        // are removed. If collect refilled all 4000 meanwhile, offerFirst fails
                        // once, the newest entry is polled from the tail, and the retry succeeds.
                        metrics.pollLast();
                    }
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Aggregated single case metrics in {}ms", System.currentTimeMillis() - now);
        }
    }

    /**
     * Aggregates a list of metrics into a single metric. Metrics with the same timestamp are merged,
     * otherwise the newer one is kept.
     *
     * @param metrics metrics to aggregate; the list is emptied
     * @return the aggregated metrics
     */
    static MetricsContainer aggregate(List<MetricsContainer> metrics) {
        // The list must not be empty: remove(0) on an empty list throws. aggregate() only calls
        // this for non-empty deques.
        MetricsContainer aggregate = metrics.remove(0);
        while (!metrics.isEmpty()) {
            MetricsContainer current = metrics.remove(0);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Going to perform aggregation of {} and {}", aggregate.getMetrics().asJson(true),
                        current.getMetrics().asJson(true));
            }
            // Example: entries with timestamps t1, t1, t2 where t2 is later. The two t1 entries
            // are merged, then t2 replaces that merged result entirely, so the result holds only
            // t2's metrics.
            if (aggregate.getRunConfig().getDataFlowUpdateDateTime().equals(current.getRunConfig().getDataFlowUpdateDateTime())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Timestamps equal, merging");
                }
                DataFlowMetrics merged = mergeMetrics(aggregate.getMetrics(), current.getMetrics());
                // The merged entry keeps the first entry's run config.
                aggregate = new MetricsContainer(aggregate.getRunConfig(), merged);
            } else {
                // timestamps differ, take just the newest one
                aggregate = aggregate.getRunConfig().getDataFlowUpdateDateTime().
                        compareTo(current.getRunConfig().getDataFlowUpdateDateTime()) > 0 ?
                        aggregate : current;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Timestamps differ, took newer: {}", aggregate.getMetrics().asJson(true));
                }
            }
        }
        return aggregate;
    }

    static DataFlowMetrics mergeMetrics(DataFlowMetrics first, DataFlowMetrics second) {
        // Delegates to DataFlowMetrics.merge with the first argument as receiver.
        return first.merge(second);
    }

    @VisibleForTesting
    int queueSize(SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig) {
        // Returns 0 for a key that has no deque yet.
        Deque<MetricsContainer> queue = cache.get(SingleCaseDFKey.from(singleCaseDataFlowRunConfig));
        return queue == null ? 0 : queue.size();
    }

    /**
     * Entries still in the removed deque are discarded without being flushed, and the key's cached
     * run version is dropped too.
     */
    public void deleteMetricsFromLocalQueue(SingleCaseDFKey key) {
        Queue<MetricsContainer> queue = cache.get(key);
        // The two-argument remove deletes the mapping only if it still points at the deque just
        // read.
        cache.remove(key, queue);
        idCache.invalidateCacheEntry(key);
    }

    /**
     * Runs DeleteMetricsJob with the key on every active member of service "pega" except this
     * node; this node's own deque is untouched.
     */
    public void deleteMetricsFromRemoteQueues(SingleCaseDFKey key) {
        ClusterRemoteExecutor remoteExecutor = ServiceHelper.getExecutor();
        ServiceDiscovery serviceDiscovery = ServiceHelper.getServiceDiscovery();
        remoteExecutor.execute(new PRPCTask(DeleteMetricsJob.class.getName(), key),
                serviceDiscovery.getMembersByServiceName("pega"),
                isActiveRemoteNodePredicate(getNodeId()));
    }

    /**
     * The next getOrCreateRunId for this key then re-resolves the run through createRun.
     */
    public void invalidateCachedRunId(SingleCaseDFKey key) {
        idCache.invalidateCacheEntry(key);
    }

    /**
     * Resets all the metrics of a run by instructing all the other nodes to invalidate their cached run id.
     * Then the metrics and errors belonging to the runId are deleted, the run config is updated and
     * the new run version is cached.
     *
     * @param tools                       public API
     * @param singleCaseDataFlowRunConfig run config
     * @param runId                       id of the run to reset
     */
    final void resetMetrics(
            PublicAPI tools,
            SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig,
            String runId) {
        // Called from flush when the cached run version is older than the incoming config.
        SingleCaseDFKey key = SingleCaseDFKey.from(singleCaseDataFlowRunConfig);
        // Held for the whole reset, so createRun cannot run for the same key in the middle of it.
        this.locks.lockEntireRunConfig(tools, key);
        try {
            // invalidate the cached run id on the other active nodes
            ClusterRemoteExecutor remoteExecutor = ServiceHelper.getExecutor();
            ServiceDiscovery serviceDiscovery = ServiceHelper.getServiceDiscovery();
            // Other nodes are told to drop their cached run id before the stored data is deleted,
            // so they re-resolve the run on their next flush.
            remoteExecutor.execute(new PRPCTask(InvalidateCachedRunIdJob.class.getName(), key),
                    serviceDiscovery.getMembersByServiceName("pega"),
                    isActiveRemoteNodePredicate(getNodeId()));
            // Metrics and errors of all nodes for this run id are removed.
            this.metricsPersistence.deleteForRun(tools, runId);
            this.errorsPersistence.deleteForRun(tools, runId);
            // Stores the incoming run config under the existing run id, so the run keeps its id
            // but takes the new definition.
            this.runPersistence.update(tools,
                    RunConfigUpdate.with(runId)
                            .silentlyUpdateRunConfig(
                                    DataFlowRunConfig.builder(singleCaseDataFlowRunConfig.getRunConfig())
                                            .withRunId(runId).build()));
            // Caching a version built from the incoming config makes compareDates return 0 for
            // later reports with the same timestamp, so they merge instead of resetting again.
            this.idCache.setRunId(
                    key,
                    SingleCaseDFRunVersion.from(
                            runId,
                            singleCaseDataFlowRunConfig));
        } finally {
            this.locks.releaseLockForEntireRunConfig(tools, key);
        }
    }

    /**
     * Runs as the report's user and access group. true removes the entry from the deque; false
     * keeps it for retry.
     */
    private boolean flush(MetricsContainer metrics) {
        SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig = metrics.getRunConfig();
        DataFlowRunConfig runConfig = singleCaseDataFlowRunConfig.getRunConfig();
        return ServiceHelper.executeInPrpcContext(new PrpcRunnable<Boolean>(runConfig.getUserId(),
                runConfig.getAccessGroup()) {
            @Override
            public Boolean run(PublicAPI tools) {
                try {
                    SingleCaseDFKey key = SingleCaseDFKey.from(singleCaseDataFlowRunConfig);
                    // May create the run, and its work object and runtime data, if no version is
                    // cached.
                    SingleCaseDFRunVersion savedRunVersion =
                            getOrCreateRunId(tools, singleCaseDataFlowRunConfig);
                    Date savedRunVersionUpdateDateTime = savedRunVersion.getDataFlowUpdateDateTime();
                    Date singleCaseDFRunConfigUpdateDateTime = singleCaseDataFlowRunConfig.getDataFlowUpdateDateTime();
                    // Example: saved version dated 10:00 and report dated 10:05 gives a negative
                    // result, so the run is reset and then the report is written. Equal dates give
                    // 0, so the report is only written. A report dated 09:55 gives a positive
                    // result: nothing is written, yet true is returned and the entry is discarded.
                    int compResult = compareDates(savedRunVersionUpdateDateTime, singleCaseDFRunConfigUpdateDateTime);
                    if (compResult < 0) {
                        // reset the metrics of this run config up to now
                        resetMetrics(tools, singleCaseDataFlowRunConfig, savedRunVersion.getRunId());
                    }
                    if (compResult <= 0) {
                        // If another holder has this node's metrics lock for the key, flush gives
                        // up now and the entry is retried later.
                        if (!locks.lockMetricsOfThisNode(tools, key)) {
                            return false;
                        }
                        try {
                            updateRunIfExists(tools, key, savedRunVersion);
                        } finally {
                            locks.releaseLockForMetricsOfThisNode(tools, key);
                        }
                    }
                } catch (DNodeException e) {
                    // DNodeException ends this attempt with false, so the entry stays queued.
                    LOG.error("Unable to flush metrics for single case run", e);
                    return false;
                }
                return true;
            }

            private void updateRunIfExists(PublicAPI tools, SingleCaseDFKey key, SingleCaseDFRunVersion savedRunVersion) {
                // If the key's cached version has been invalidated since savedRunVersion was read,
                // nothing is written, and flush still returns true.
                if (idCache.getRunId(key).isPresent()) {
                    // Read-modify-write of this node's record, done while the node's metrics lock
                    // is held.
                    DataFlowMetrics existing = getOrCreateExistingMetrics(tools, savedRunVersion.getRunId());
                    DataFlowMetrics merged = existing == null ?
                            metrics.getMetrics() : mergeMetrics(existing, metrics.getMetrics());
                    saveMetrics(tools, savedRunVersion.getRunId(), merged);
                    // The error handler is found through a key derived from the run config page; a
                    // missing handler throws IllegalArgumentException, which the DNodeException
                    // catch does not handle.
                    String errorHandlerKey = SingleCaseErrorHandlerManager.getErrorHandlerKey(runConfig.getPage());
                    ErrorHandler eh = SingleCaseErrorHandlerManager.get(errorHandlerKey).orElseThrow(
                            () -> new IllegalArgumentException("Couldn't find errorHandler with key: " + errorHandlerKey));
                    // Errors are flushed under the run id read from idCache at this point.
                    eh.flush(tools, idCache.getRunId(key).get().getRunId());
                }
            }
        });
    }

    /**
     * Used by collect's lazy run id supplier, which has no PublicAPI, so it opens a PRPC context
     * for the config's user first.
     */
    private SingleCaseDFRunVersion getOrCreateRunId(SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig) {
        return ServiceHelper.executeInPrpcContext(
                new PrpcRunnable<SingleCaseDFRunVersion>(singleCaseDataFlowRunConfig.getRunConfig().getUserId(),
                        singleCaseDataFlowRunConfig.getRunConfig().getAccessGroup()) {
                    @Override
                    public SingleCaseDFRunVersion run(PublicAPI tools) {
                        return getOrCreateRunId(tools, singleCaseDataFlowRunConfig);
                    }
                });
    }

    final SingleCaseDFRunVersion getOrCreateRunId(
            PublicAPI tools,
            SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig) {
        // A cache hit returns without locking; a miss goes to createRun, which checks the cache
        // again under the lock.
        Optional<SingleCaseDFRunVersion> runId = idCache.getRunId(SingleCaseDFKey.from(singleCaseDataFlowRunConfig));
        return runId.isPresent() ?
                runId.get() :
                createRun(tools, singleCaseDataFlowRunConfig.getRunConfig(),
                        SingleCaseDFKey.from(singleCaseDataFlowRunConfig));
    }

    private SingleCaseDFRunVersion createRun(PublicAPI tools, DataFlowRunConfig runConfig, SingleCaseDFKey key) {
        // The whole-run-config lock serializes run creation with resetMetrics and with other
        // createRun calls for the key.
        this.locks.lockEntireRunConfig(tools, key);
        try {
            // Single case runs are built without the update handler
            DataFlowRunConfig singleCaseRunConfig = DataFlowRunConfig.builder(runConfig).ignoreUpdateHandler().build();
            // If a version was cached between the unlocked check and this lock, its run id and
            // timestamp are reused; otherwise the config goes through withoutId.
            SingleCaseDataFlowRunConfig newConfig =
                    this.idCache
                            .getRunId(key)
                            .transform(runVersion ->
                                    SingleCaseDataFlowRunConfig
                                            .builder(singleCaseRunConfig)
                                            .withRunId(runVersion.getRunId())
                                            .withDataFlowUpdateDateTime(runVersion.getDataFlowUpdateDateTime())
                                            .build()
                            )
                            .or(withoutId(singleCaseRunConfig));
            // May return an existing work object instead of creating one.
            WorkObject workObject = this.runPersistence.getOrCreate(tools, newConfig.getRunConfig(), SINGLE_CASE_ID_PREFIX);
            // Each createRun inserts a fresh runtime record for the work object: single case type,
            // READY, shown as in progress, activated now.
            RuntimeData runData = RuntimeData.newBuilder(workObject.getId())
                    .withRunType(RuntimeData.RunType.SINGLE_CASE)
                    .withState(RunState.READY)
                    .withUiState(WorkObjectStatus.IN_PROGRESS)
                    .withActivationTime(new Date())
                    .build();
            this.runtimeDataPersistence.insert(tools, runData);
            // The version takes its timestamp from newConfig, which flush compares against later
            // reports.
            SingleCaseDFRunVersion runVersion = SingleCaseDFRunVersion.from(workObject.getId(), newConfig);
            this.idCache.setRunId(
                    key,
                    runVersion);
            return runVersion;
        } finally {
            this.locks.releaseLockForEntireRunConfig(tools, key);
        }
    }

    /**
     * Each node keeps its own record per run, keyed by run id and this node's id. An empty record
     * is inserted if none exists, so saveMetrics can update it afterwards.
     */
    final DataFlowMetrics getOrCreateExistingMetrics(PublicAPI tools, String runId) {
        Metrics existing = this.metricsPersistence.get(tools, runId, getNodeId());
        if (existing == null) {
            existing = Metrics.newBuilder(runId, getNodeId()).build();
            this.metricsPersistence.insert(tools, existing);
        }
        return DataFlowMetrics.from(existing.getMetricsJson());
    }

    /**
     * Overwrites this node's stored metrics for the run with the merged JSON.
     */
    final void saveMetrics(PublicAPI tools, String runId, DataFlowMetrics merged) {
        this.metricsPersistence.update(tools,
                Metrics.newBuilder(runId, getNodeId()).withMetrics(merged.asJson()).build());
    }

    /**
     * Selects members that are active and whose name attribute differs from this node's id, so
     * remote jobs skip the local node.
     */
    private static ClusterMember.Predicate isActiveRemoteNodePredicate(String thisNodeId) {
        return clusterMember ->
                clusterMember.isActive() && !thisNodeId.equals(clusterMember.getAttribute(ClusterMember.Attribute.NAME));
    }

    private static String getNodeId() {
        return ServiceHelper.getPrpcNodeId();
    }

    /**
     * poll returns null on an empty deque, so a count larger than the deque's size just empties
     * it.
     */
    private static void remove(Deque<?> deque, int count) {
        for (int i = 0; i < count; i++) {
            deque.poll();
        }
    }

    /**
     * Orders two possibly null dates. Both non-null compare normally; both null gives 0; a null
     * first date with a non-null second gives -1 (older); a null second date with a non-null first
     * gives 1. So a saved run version without a date counts as older when the incoming config has
     * one, which makes flush reset its metrics.
     */
    static int compareDates(@Nullable Date date1, @Nullable Date date2) {
        return date1 != null && date2 != null ?
                date1.compareTo(date2) :
                (date1 == null && date2 == null ? 0 : (date1 == null ? -1 : 1));
    }

    /**
     * Pairs a report with the run config it came with; that config's update timestamp drives both
     * aggregate and flush.
     */
    static final class MetricsContainer {
        private final SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig;
        private final DataFlowMetrics metrics;

        private MetricsContainer(SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig, DataFlowMetrics metrics) {
            this.singleCaseDataFlowRunConfig = singleCaseDataFlowRunConfig;
            this.metrics = metrics;
        }

        public SingleCaseDataFlowRunConfig getRunConfig() {
            return this.singleCaseDataFlowRunConfig;
        }

        public DataFlowMetrics getMetrics() {
            return this.metrics;
        }
    }
}
