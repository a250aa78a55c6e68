/*
 * Gathers node snapshots in the order they are added and totals their figures across the cluster.
 */
package com.lanritec.decision.vbd.service.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The statistics of every node of the VBD cluster.
 */
public class ServerStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<NodeStatistics> nodes = new ArrayList<>();

    public void add(NodeStatistics node) {
        nodes.add(node);
    }

    public List<NodeStatistics> getNodeStatistics() {
        // A read-only view over the live list, so nodes added later still show through it.
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Records of the collection on all nodes; -1 when no node has loaded it.
     */
    public long getNumberOfRecordsFor(String collectionName) {
        // Starts at -1 and becomes a sum once any node reports a count of 0 or more, and nodes
        // reporting -1 are skipped. Nodes with -1, 5 and 7 give 12, and all -1 gives -1.
        long total = -1;
        for (NodeStatistics node : nodes) {
            long records = node.getNumberOfRecordsFor(collectionName);
            if (records >= 0) {
                total = Math.max(total, 0) + records;
            }
        }
        return total;
    }

    public long getMemoryUsedByCollections() {
        long used = 0;
        for (NodeStatistics node : nodes) {
            used += node.getMemoryUsedByCollections();
        }
        return used;
    }
}
