/*
 * Cluster job that drops the metrics a node still queues for a deleted single case run and the run
 * id it caches for it, found through the node's data flow service manager. localManager is shared
 * with InvalidateCachedRunIdJob.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServiceManager;
import com.lanritec.belvarex.pub.session.UnauthenticatedJob;

import java.io.Serializable;

/**
 * Run on the other nodes when a single case run is deleted: the node drops the metrics it still queues for the
 * single case data flow and the run id it caches for it. A node without the data flow service holds neither.
 */
public class DeleteMetricsJob implements UnauthenticatedJob<SingleCaseDFKey, Serializable> {

    @Override
    public Serializable execute(SingleCaseDFKey key) {
        SingleCaseMetricsManager manager = localManager();
        if (manager != null) {
            manager.deleteMetricsFromLocalQueue(key);
        }
        // The job returns no result value.
        return null;
    }

    /**
     * The single case metrics manager of this node's data flow service, without starting the service.
     */
    static SingleCaseMetricsManager localManager() {
        DsmService service = ServiceManager.getInstance().getServiceIfPresent("DataFlow", ServiceManager.DEFAULT_SERVICE);
        // The instanceof test also covers a null service, so a node without the DataFlow service
        // returns null instead of failing.
        return service instanceof DataFlowServiceManager ? ((DataFlowServiceManager) service).getSingleCaseMetricsManager() : null;
    }
}
