package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;

import java.util.Optional;

/**
 * DataFlowRunTracker is a component used to keep track of data flow runs.
 */
public interface DataFlowRunTracker extends DataFlowMonitoring {

    /**
     * Registers provided runId or updates its registration.
     *
     * @param runId           the run identifier
     * @param runType         the run type
     * @param partitionsCount partitions count
     * @param metricsManager  metrics manager of the run
     * @return int                   number registered for provided runId
     */
    int registerOrUpdateRun(String runId, RuntimeData.RunType runType, int partitionsCount, RunMetricsManager metricsManager);

    /**
     * Unregister single thread of the run
     *
     * @param runId the run identifier
     * @return int                   number registered for provided runId
     */
    int unregisterThreadForRun(String runId);

    /**
     * Gets metric manager for runId
     *
     * @param runId the run identifier
     * @return Optional of metric manager
     */
    Optional<RunMetricsManager> getRunMetricsManagerForRun(String runId);

}
