/*
 * Merges the not-yet-flushed metrics queued on this node for a single case data flow, read from
 * the manager's cache under the key built from the run config.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Supplier;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The metrics that this node holds for a single case data flow and has not flushed yet: the queued metrics of the
 * data flow's key that belong to the same version of the data flow, merged. Null when the node holds none.
 */
class NodeMetricsSupplier implements Supplier<DataFlowMetrics> {

    private final SingleCaseMetricsManager manager;
    private final SingleCaseDataFlowRunConfig runConfig;

    NodeMetricsSupplier(SingleCaseMetricsManager manager, SingleCaseDataFlowRunConfig runConfig) {
        this.manager = manager;
        this.runConfig = runConfig;
    }

    @Override
    public DataFlowMetrics get() {
        // The queue is looked up by the key built from this config; no queue means the node has
        // queued nothing for the key.
        Deque<SingleCaseMetricsManager.MetricsContainer> queue = manager.cache.get(SingleCaseDFKey.from(runConfig));
        if (queue == null) {
            return null;
        }
        List<SingleCaseMetricsManager.MetricsContainer> snapshot;
        // The queue is copied while its monitor is held, and merging happens on the copy, so the
        // monitor is held only for the copy.
        synchronized (queue) {
            snapshot = new ArrayList<>(queue);
        }
        DataFlowMetrics merged = null;
        for (SingleCaseMetricsManager.MetricsContainer container : snapshot) {
            // Only containers whose data flow update time equals this config's are merged, so
            // metrics queued for another version are left out; if none match, the result is null.
            // This config's update time must not be null, because equals is called on it.
            if (runConfig.getDataFlowUpdateDateTime().equals(container.getRunConfig().getDataFlowUpdateDateTime())) {
                merged = merged == null ? container.getMetrics() : SingleCaseMetricsManager.mergeMetrics(merged, container.getMetrics());
            }
        }
        return merged;
    }
}
