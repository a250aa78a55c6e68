/*
 * A value built once per node report: all fields are final and the partition list is copied, so
 * later changes to the caller's list do not show here. getRecordsProcessed and toString read
 * through to the metrics.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;

import java.util.List;

/**
 * The progress of a data flow run on one node: the metrics the node last reported and the
 * partitions assigned to it, with the run's status then.
 */
public class NodeProgressSnapshot {

    private final DataFlowMetrics metrics;
    private final List<Partition> partitions;
    private final WorkObjectStatus runStatus;

    public NodeProgressSnapshot(DataFlowMetrics metrics, List<Partition> partitions, WorkObjectStatus runStatus) {
        this.metrics = metrics;
        // ImmutableList.copyOf throws NullPointerException on a null list or a null element, so
        // every partition passed in must be non-null.
        this.partitions = ImmutableList.copyOf(partitions);
        this.runStatus = runStatus;
    }

    public DataFlowMetrics getMetrics() {
        return metrics;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public WorkObjectStatus getRunStatus() {
        return runStatus;
    }

    /**
     * Reads through to metrics, so a snapshot built with null metrics throws here and in toString.
     */
    public long getRecordsProcessed() {
        return metrics.getRecordsProcessed();
    }

    @Override
    public String toString() {
        // Prints only the partition count, not the partitions, which keeps log lines short for
        // nodes with many partitions.
        return MoreObjects.toStringHelper(this)
                .add("recordsProcessed", getRecordsProcessed())
                .add("partitions", partitions.size())
                .add("runStatus", runStatus)
                .toString();
    }
}
