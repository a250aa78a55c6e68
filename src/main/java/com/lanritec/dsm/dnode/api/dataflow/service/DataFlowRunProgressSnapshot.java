/*
 * Read-only interface for one moment of a run's progress, queried through getters: run-wide counts
 * sit beside the per-node metrics, and getFunctionalNodes names the nodes that can take work.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The progress of a data flow run at one moment: its status, what it has processed on all nodes
 * together and the metrics each node last reported.
 */
public interface DataFlowRunProgressSnapshot {

    String getRunId();

    String getServiceInstanceName();

    /**
     * The status of the run as a whole, as opposed to the per-node figures further down.
     */
    WorkObjectStatus getStatus();

    /**
     * Records processed by the run's partitions so far.
     */
    long getRecordsProcessed();

    /**
     * Records that failed, as the run counted them.
     */
    long getErrorCount();

    /**
     * The number of partitions of the run, counted together for all nodes.
     */
    long getNumberOfPartitions();

    /**
     * The metrics of every node merged; empty metrics when no node has reported yet.
     */
    DataFlowMetrics getMetrics();

    /**
     * The last metrics of each node that reported, by node.
     */
    Map<String, DataFlowMetrics> getNodeMetrics();

    /**
     * Nodes of the service instance that can take work now.
     */
    Set<String> getFunctionalNodes();

    /**
     * When the last of the nodes reported; null when none has.
     */
    Date getLastUpdateTime();
}
