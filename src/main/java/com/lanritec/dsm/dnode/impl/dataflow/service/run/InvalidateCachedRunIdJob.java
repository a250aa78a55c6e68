/*
 * Cluster job that makes the local single case metrics manager drop its cached run id for the
 * given key, through the lookup in DeleteMetricsJob.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.belvarex.pub.session.UnauthenticatedJob;

import java.io.Serializable;

/**
 * Run on the other nodes when the metrics of a single case run are reset: the node forgets the run id it caches
 * for the single case data flow, so that its next flush reads the run's new version.
 */
public class InvalidateCachedRunIdJob implements UnauthenticatedJob<SingleCaseDFKey, Serializable> {

    @Override
    public Serializable execute(SingleCaseDFKey key) {
        // Null on nodes without the data flow service; the job then does nothing and returns null.
        SingleCaseMetricsManager manager = DeleteMetricsJob.localManager();
        if (manager != null) {
            manager.invalidateCachedRunId(key);
        }
        return null;
    }
}
