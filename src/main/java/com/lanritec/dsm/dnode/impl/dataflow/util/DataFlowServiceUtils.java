/*
 * Deletes data flow runs and builds progress snapshots from persisted run, metrics, partition and
 * runtime data. Every persistence view comes from one DataFlowRunPersistenceManager given at
 * construction. The service instance supplier, looked up by the run's service instance name,
 * decides whether a delete also covers the instance's deployment and which nodes count as
 * functional in a snapshot. Deletion first tries the single-case path for ids starting with "SC",
 * clearing queued metrics and the error handler under the single-case run-config lock. Otherwise
 * it refuses running runs and deletes under a per-run lock taken without retries.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util;

import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunProgressSnapshot;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.dataflow.service.NodeProgressSnapshot;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.SingleCaseErrorHandlerManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.DataFlowRunProgressSnapshotImpl;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseDFKey;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseDataFlowLocks;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseDataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for data flow services.
 */
public class DataFlowServiceUtils {

    private static final Logger log = LoggerFactory.getLogger(DataFlowServiceUtils.class);

    public static final String NLP_SHAPE_DEFAULT_TYPE_TEXT = "NLP";
    public static final String NLP_SHAPE_NEW_TYPE_TEXT = "Text Analyzer";
    public static final String DESTINATION_SHAPE_DEFAULT_TYPE_TEXT = "Output";
    public static final String DESTINATION_SHAPE_NEW_TYPE_TEXT = "Destination";

    /**
     * Matches one digit; getStageType removes every match, so numbered stage types reduce to their
     * base text before renaming.
     */
    protected static final Pattern DIGIT_REGEX = Pattern.compile("\\d");
    private final DataFlowRunPersistenceManager persistenceManager;
    private final RunPersistence runPersistence;
    private final MetricsPersistence metricsPersistence;
    private final PartitionPersistence partitionPersistence;
    private final SingleCaseMetricsManager singleCaseMetricsManager;
    private final ServiceInstanceSupplier instanceSupplier;
    private final RuntimeDataPersistence runtimeDataPersistence;

    @Inject
    public DataFlowServiceUtils(
        DataFlowRunPersistenceManager persistenceManager,
        SingleCaseMetricsManager singleCaseMetricsManager,
        ServiceInstanceSupplier instanceSupplier) {

        this.persistenceManager = persistenceManager;
        // Each persistence view is read once from the same manager; the manager itself is also
        // kept for deletes and for the progress builder.
        this.metricsPersistence = persistenceManager.getMetricsPersistence();
        this.partitionPersistence = persistenceManager.getPartitionPersistence();
        this.runPersistence = persistenceManager.getRunPersistence();
        this.runtimeDataPersistence = persistenceManager.getRuntimeDataPersistence();
        this.singleCaseMetricsManager = singleCaseMetricsManager;
        this.instanceSupplier = instanceSupplier;
    }

    /**
     * @return true if the run was deleted or does not exist, false if its config could not be found
     */
    public boolean delete(PublicAPI tools, String runId) {
        // Single-case ids get their own delete first. If it returns false (another run type, or a
        // lookup or delete error), the general path below still runs on the same id. A missing
        // config on the single-case path already counts as deleted.
        if (isSingleCaseRun(runId) && deletedSingleCaseRun(tools, runId)) {
            log.info("Run deleted [{}] as single case run.", runId);
            return true;
        }

        Optional<DataFlowRunInternal> dataFlowRunOpt = runPersistence.getRunInternal(tools, runId);
        if (!dataFlowRunOpt.isPresent()) {
            log.info("Ignoring deletion call for run [{}] as it does not exists.", runId);
            return true;
        }

        DataFlowRunInternal runInternal = dataFlowRunOpt.get();
        // A running run is refused with an exception rather than a false result, and the message
        // carries the run's UI state.
        if (runInternal.getState().isRunning()) {
            throw new IllegalStateException(String.format(
                "Cannot delete run [%s] as it is in [%s] state.",
                runId,
                runInternal.getRuntimeData().getUIState()));
        }

        // The internal run exists but its config does not; this is the only case in which delete
        // returns false.
        DataFlowRunConfig runConfig = runPersistence.getRunConfig(tools, runId).orNull();
        if (runConfig == null) {
            return false;
        }
        lockAndDelete(tools, runConfig);
        return true;
    }

    private void lockAndDelete(PublicAPI tools, DataFlowRunConfig runConfig) {
        // The lock name is built from the run id, e.g. run R1 locks "Delete_Run_R1". A false
        // result is only logged, and delete still returns true to its caller.
        boolean wasLocked = ServiceHelper.executeWithLockWithoutRetries(
            tools,
            publicApi -> performDelete(publicApi, runConfig),
            "Delete_Run_" + runConfig.getRunId());
        if (!wasLocked) {
            log.error("Cannot delete run [{}] - cannot be locked", runConfig.getRunId());
        }
    }

    private void performDelete(PublicAPI tools, DataFlowRunConfig runConfig) {
        // When the run's service instance is still known, its deployment is passed so the
        // Kvs-inclusive delete is used; otherwise only the persisted run is removed.
        Optional<DataFlowServiceInstance> instance = instanceSupplier.apply(runConfig.getServiceInstanceName());
        if (instance.isPresent()) {
            persistenceManager.deleteRunIncludingKvs(tools, runConfig.getRunId(), instance.get().getDeployment());
        } else {
            persistenceManager.deleteRun(tools, runConfig.getRunId());
        }
    }

    /**
     * Returns true when the config is gone or the single-case delete finished, and false for other
     * run types. Any exception, whether from the lookup or from doDeleteSingleCaseRun, is logged
     * and also yields false, which hands the id to the general delete.
     */
    private boolean deletedSingleCaseRun(PublicAPI tools, String runId) {
        try {
            DataFlowRunConfig runConfig = runPersistence.getRunConfig(tools, runId).orNull();
            if (runConfig == null) {
                return true;
            } else if (!DataFlowRun.DataFlowRunType.SINGLE_CASE.equals(runConfig.getRunType())) {
                return false;
            }

            return doDeleteSingleCaseRun(tools, runConfig);
        } catch (Exception e) {
            log.error("Failed to get run by id " + runId + ". Falling back to default delete.", e);
        }
        return false;
    }


    /**
     * Checks only the id prefix, so a null id is never single-case; the stored run type is
     * confirmed later in deletedSingleCaseRun.
     */
    private static boolean isSingleCaseRun(String runId) {
        return runId != null && runId.startsWith("SC");
    }

    /**
     * Takes the lock for the entire single-case run config before the try, then removes queued
     * metrics, the page's error handler and the persisted run. The lock is released in finally
     * even when a step throws, and the method returns true only if every step completes.
     */
    boolean doDeleteSingleCaseRun(PublicAPI tools, DataFlowRunConfig config) {
        SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig = SingleCaseDataFlowRunConfig.builder(config).build();
        SingleCaseDFKey key = SingleCaseDFKey.from(singleCaseDataFlowRunConfig);
        SingleCaseDataFlowLocks locks = new SingleCaseDataFlowLocks();

        locks.lockEntireRunConfig(tools, key);

        try {
            singleCaseMetricsManager.deleteMetricsFromRemoteQueues(key);
            singleCaseMetricsManager.deleteMetricsFromLocalQueue(key);

            // The error handler is keyed by the run config's page, so unregistering needs the key
            // derived from that same page.
            String errorHandlerKey = SingleCaseErrorHandlerManager.getErrorHandlerKey(singleCaseDataFlowRunConfig.getRunConfig().getPage());
            SingleCaseErrorHandlerManager.unregister(errorHandlerKey);

            // Runs the same delete body as the general path, but under the single-case lock
            // instead of the Delete_Run_ lock.
            performDelete(tools, config);

            return true;
        } finally {
            locks.releaseLockForEntireRunConfig(tools, key);
        }
    }

    /**
     * Returns null if there are no metrics for the node or the run does not exist.
     */
    @Nullable
    public NodeProgressSnapshot getNodeProgressSnapshot(PublicAPI tools, String runId, String node) {
        log.info("Making progress snapshot for run [{}] on node [{}]", runId, node);
        Metrics metrics = metricsPersistence.get(tools, runId, node);
        // A metrics record whose JSON is blank counts as no metrics, so null is returned before
        // the run is even looked up.
        if (metrics == null || StringUtils.isBlank(metrics.getMetricsJson())) {
            return null;
        }

        Optional<DataFlowRunInternal> runInternal = runPersistence.getRunInternal(tools, runId);
        if (!runInternal.isPresent()) {
            return null;
        }

        DataFlowMetrics dataFlowMetrics = DataFlowMetrics.from(metrics.getMetricsJson());
        // The partitions assigned to this node are fetched asynchronously and awaited here before
        // the snapshot is built.
        List<Partition> partitions = partitionPersistence
                .getAssigned(tools, runId, node)
                .await(tools);
        return new NodeProgressSnapshot(dataFlowMetrics, partitions, runInternal.get().getUIState());
    }

    @Nullable
    public DataFlowRunProgressSnapshot getProgressSnapshot(PublicAPI tools, String runId) {
        // Returns null when either the run or its runtime data is missing; otherwise all inputs
        // are gathered first and then handed to the progress builder.
        Optional<DataFlowRunInternal> runInternalOptional = runPersistence.getRunInternal(tools, runId);
        if (!runInternalOptional.isPresent()) {
            return null;
        }

        DataFlowRunInternal runInternal = runInternalOptional.get();
        List<Metrics> nodeMetrics = metricsPersistence.getForRun(tools, runId).await(tools);

        // Single-case runs report zero processed records instead of reading the partition totals.
        long recordsProcessed = runInternal.getRunType().isSingleCase() ? 0L :
                partitionPersistence.getRecordsProcessed(tools, runId);
        String serviceInstanceName = runInternal.getServiceInstanceName();
        Optional<RuntimeData> runData = runtimeDataPersistence.getForRun(tools, runId);

        // Functional nodes are the getPrpcId values of the instance's functional server nodes. An
        // unknown instance gives an empty set rather than failing.
        Set<String> functionalNodes = instanceSupplier.apply(serviceInstanceName)
                .map(instance -> instance.getDeployment().getFunctionalServerNodes())
                .orElse(ImmutableSet.of())
                .stream()
                .map(MemberInfo::getPrpcId)
                .collect(Collectors.toSet());

        // A run without runtime data still yields null, even though its metrics and record count
        // were already read.
        return runData
            .map(runtimeData ->
                    new DataFlowRunProgressSnapshotImpl.ProgressBuilder(persistenceManager, runId, serviceInstanceName)
                        .withRuntimeData(runtimeData)
                        .withNodeMetrics(nodeMetrics)
                        .withRecordsProcessed(recordsProcessed)
                        .withFunctionalNodes(functionalNodes)
                        .build(tools))
            .orElse(null);
    }

    /**
     * Removes every digit and then renames two type texts, e.g. "Output2" becomes "Output" and
     * maps to "Destination", "NLP1" maps to "Text Analyzer", and "Filter3" becomes "Filter". A
     * null rawType throws from Pattern.matcher.
     */
    public static String getStageType(String rawType){
        String type =  DIGIT_REGEX.matcher(rawType).replaceAll("");
        if (DESTINATION_SHAPE_DEFAULT_TYPE_TEXT.equals(type)) {
            return DataFlowServiceUtils.DESTINATION_SHAPE_NEW_TYPE_TEXT;
        }
        else if (NLP_SHAPE_DEFAULT_TYPE_TEXT.equals(type)) {
            return DataFlowServiceUtils.NLP_SHAPE_NEW_TYPE_TEXT;
        }
        return type;
    }
}
