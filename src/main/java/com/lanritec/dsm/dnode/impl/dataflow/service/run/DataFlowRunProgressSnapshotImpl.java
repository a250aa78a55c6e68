/*
 * Holds an immutable progress view of one run. ProgressBuilder gathers the run's runtime data,
 * per-node metrics rows, processed record count and functional node names; build reads the
 * partition count from the partition store and hands everything to the private constructor. The
 * constructor parses each node's metrics JSON, keeps them per node, merges them into run-wide
 * metrics and takes the newest node update time.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunProgressSnapshot;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A run's progress taken from its runtime data, the metrics its nodes stored and the counts of
 * its partitions.
 */
public class DataFlowRunProgressSnapshotImpl implements DataFlowRunProgressSnapshot {

    private final String runId;
    private final String serviceInstanceName;
    private final WorkObjectStatus status;
    private final long recordsProcessed;
    private final long errorCount;
    private final long numberOfPartitions;
    private final DataFlowMetrics metrics;
    private final Map<String, DataFlowMetrics> nodeMetrics;
    private final Set<String> functionalNodes;
    private final Date lastUpdateTime;

    private DataFlowRunProgressSnapshotImpl(ProgressBuilder builder, long numberOfPartitions) {
        this.runId = builder.runId;
        this.serviceInstanceName = builder.serviceInstanceName;
        // Without runtime data the status is UNKNOWN and the error count is 0; the builder does
        // not require runtime data.
        this.status = builder.runtimeData == null ? WorkObjectStatus.UNKNOWN : builder.runtimeData.getUIState();
        this.errorCount = builder.runtimeData == null ? 0L : builder.runtimeData.getErrorCount();
        this.recordsProcessed = builder.recordsProcessed;
        this.numberOfPartitions = numberOfPartitions;
        // Copied into an immutable set, so later changes to the builder's set do not reach the
        // snapshot.
        this.functionalNodes = ImmutableSet.copyOf(builder.functionalNodes);

        // A LinkedHashMap keeps the nodes in the order of the builder's list; when a node name
        // appears twice, the later metrics replace the earlier ones here, while both still go into
        // the merged total.
        Map<String, DataFlowMetrics> byNode = new LinkedHashMap<>();
        DataFlowMetrics merged = null;
        long lastUpdate = 0L;
        for (Metrics nodeMetric : builder.nodeMetrics) {
            // Rows with blank JSON are skipped entirely: they add no node entry, no metrics and no
            // update time.
            if (StringUtils.isBlank(nodeMetric.getMetricsJson())) {
                continue;
            }
            DataFlowMetrics parsed = DataFlowMetrics.from(nodeMetric.getMetricsJson());
            byNode.put(nodeMetric.getNode(), parsed);
            merged = merged == null ? DataFlowMetrics.from(nodeMetric.getMetricsJson()) : merged.merge(parsed);
            // The newest update among the parsed rows wins; times 1000 and 2500 give 2500.
            lastUpdate = Math.max(lastUpdate, nodeMetric.getLastUpdateTime());
        }
        this.nodeMetrics = ImmutableMap.copyOf(byNode);
        // When no row had metrics, the run-wide metrics are an empty DataFlowMetrics rather than
        // null.
        this.metrics = merged == null ? new DataFlowMetrics(Collections.emptyList()) : merged;
        // Zero means no parsed row, so the time is null; a real update time of exactly 0 reads the
        // same way.
        this.lastUpdateTime = lastUpdate == 0L ? null : new Date(lastUpdate);
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public String getServiceInstanceName() {
        return serviceInstanceName;
    }

    @Override
    public WorkObjectStatus getStatus() {
        return status;
    }

    @Override
    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    @Override
    public long getErrorCount() {
        return errorCount;
    }

    @Override
    public long getNumberOfPartitions() {
        return numberOfPartitions;
    }

    @Override
    public DataFlowMetrics getMetrics() {
        return metrics;
    }

    @Override
    public Map<String, DataFlowMetrics> getNodeMetrics() {
        return nodeMetrics;
    }

    @Override
    public Set<String> getFunctionalNodes() {
        return functionalNodes;
    }

    @Override
    public Date getLastUpdateTime() {
        // Date is mutable, so a copy is returned and callers cannot change the snapshot's time.
        return lastUpdateTime == null ? null : new Date(lastUpdateTime.getTime());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("runId", runId)
                .add("status", status)
                .add("recordsProcessed", recordsProcessed)
                .add("errorCount", errorCount)
                .add("partitions", numberOfPartitions)
                .add("nodes", nodeMetrics.keySet())
                .toString();
    }

    /**
     * Collects the inputs of a snapshot; every with method is optional, and an unset list or set
     * stays empty.
     */
    public static class ProgressBuilder {

        private final DataFlowRunPersistenceManager persistenceManager;
        private final String runId;
        private final String serviceInstanceName;
        private RuntimeData runtimeData;
        /**
         * Defaults to an empty list, so a builder without node metrics gives empty per-node
         * metrics and a null update time.
         */
        private List<Metrics> nodeMetrics = Collections.emptyList();
        private long recordsProcessed;
        private Set<String> functionalNodes = Collections.emptySet();

        public ProgressBuilder(DataFlowRunPersistenceManager persistenceManager, String runId, String serviceInstanceName) {
            this.persistenceManager = persistenceManager;
            this.runId = runId;
            this.serviceInstanceName = serviceInstanceName;
        }

        public ProgressBuilder withRuntimeData(RuntimeData runtimeData) {
            this.runtimeData = runtimeData;
            return this;
        }

        public ProgressBuilder withNodeMetrics(List<Metrics> nodeMetrics) {
            this.nodeMetrics = nodeMetrics;
            return this;
        }

        public ProgressBuilder withRecordsProcessed(long recordsProcessed) {
            this.recordsProcessed = recordsProcessed;
            return this;
        }

        public ProgressBuilder withFunctionalNodes(Set<String> functionalNodes) {
            this.functionalNodes = functionalNodes;
            return this;
        }

        /**
         * Reads the number of the run's partitions from the store and takes the snapshot.
         */
        public DataFlowRunProgressSnapshot build(PublicAPI tools) {
            // Single case runs skip the store and report 0 partitions; for all other runs, and
            // when runtime data or its run type is missing, the partition store is queried with
            // the builder's run id.
            long partitions = runtimeData != null && runtimeData.getRunType() != null && runtimeData.getRunType().isSingleCase()
                    ? 0L
                    : persistenceManager.getPartitionPersistence().getNumberOfPartitions(tools, runId);
            return new DataFlowRunProgressSnapshotImpl(this, partitions);
        }
    }
}
