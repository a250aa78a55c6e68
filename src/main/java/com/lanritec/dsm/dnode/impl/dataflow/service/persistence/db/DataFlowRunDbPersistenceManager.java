/*
 * Builds one database-backed persistence object for each kind of run data from the same PublicAPI,
 * exposes them through getters, and coordinates them to remove a run's stored state. The clear
 * methods delete the run's logs, partitions, metrics and errors but keep the run record and
 * runtime data. The delete methods also remove the runtime data and the run record itself. The
 * variants that take a ServiceDeployment also clear or remove the key value store, which is found
 * through the run record, so the order of the calls matters.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.ErrorsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.KeyValueStorePersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.LogEventPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionStatusUpdateQueryHelper;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Class used to manage the persistence in DB of the DF run information (status, DF errors, metrics, KVS, logs)
 */
@SuppressWarnings({"squid:S1068", "squid:S00115"})
public class DataFlowRunDbPersistenceManager implements DataFlowRunPersistenceManager {

    // Shared with the key value store persistence, which reads run configurations through it.
    private final RunPersistence runPersistence;

    private final RuntimeDataPersistence runtimeDataPersistence;

    private final PartitionPersistence partitionPersistence;

    private final MetricsPersistence metricsPersistence;

    private final KeyValueStorePersistence keyValueStorePersistence;

    private final ErrorsPersistence errorPersistence;

    private final LogEventPersistence logEventPersistence;

    public DataFlowRunDbPersistenceManager(final PublicAPI tools,
                                           final PartitionStatusUpdateQueryHelper.PartitionsChangedListener partitionsChangedListener) {
        runPersistence = new RunDbPersistence(tools);
        partitionPersistence = new PartitionDbPersistence(tools, partitionsChangedListener);
        runtimeDataPersistence = new RuntimeDataDbPersistence(tools);
        metricsPersistence = new MetricsDbPersistence(tools);
        errorPersistence = new ErrorsDbPersistence(tools);
        // Receives runPersistence instead of tools, so it can only be built after runPersistence
        // has been assigned above.
        keyValueStorePersistence = new KeyValueStoreDbPersistence(runPersistence);
        logEventPersistence = new LogEventDbPersistence(tools);
    }

    @Override
    public RunPersistence getRunPersistence() {
        return runPersistence;
    }

    @Override
    public PartitionPersistence getPartitionPersistence() {
        return partitionPersistence;
    }

    @Override
    public MetricsPersistence getMetricsPersistence() {
        return metricsPersistence;
    }

    @Override
    public ErrorsPersistence getErrorPersistence() {
        return errorPersistence;
    }

    @Override
    public LogEventPersistence getLogEventPersistence() {
        return logEventPersistence;
    }

    @Override
    public RuntimeDataPersistence getRuntimeDataPersistence() {
        return runtimeDataPersistence;
    }

    @Override
    public void clearPreviousState(final PublicAPI tools,
                                   final String runId) {
        // The run record and runtime data stay in place, and the key value store is not touched.
        logEventPersistence.deleteForRun(tools, runId);
        partitionPersistence.deleteForRun(tools, runId);
        metricsPersistence.deleteForRun(tools, runId);
        errorPersistence.deleteForRun(tools, runId);
    }

    @Override
    public void clearPreviousStateIncludingKvs(final PublicAPI tools,
                                               final String runId,
                                               final ServiceDeployment deployment) {
        logEventPersistence.deleteForRun(tools, runId);
        // The store is cleared while the run record still exists, because clearForRun reads the
        // store type from that record's configuration and does nothing when no configuration is
        // found.
        keyValueStorePersistence.clearForRun(tools, runId, deployment);
        partitionPersistence.deleteForRun(tools, runId);
        metricsPersistence.deleteForRun(tools, runId);
        errorPersistence.deleteForRun(tools, runId);
    }

    @Override
    public void deleteRun(final PublicAPI tools,
                          final String runId) {
        // Unlike the clear methods, this also removes runtime data and the run record, but it
        // leaves the key value store untouched.
        runtimeDataPersistence.deleteForRun(tools, runId);
        runPersistence.delete(tools, runId);
        partitionPersistence.deleteForRun(tools, runId);
        metricsPersistence.deleteForRun(tools, runId);
        errorPersistence.deleteForRun(tools, runId);
        logEventPersistence.deleteForRun(tools, runId);
    }

    @Override
    public void deleteRunIncludingKvs(final PublicAPI tools,
                                      final String runId,
                                      final ServiceDeployment deployment) {
        // This must run before runPersistence.delete below. Once the run record is gone,
        // deleteForRun finds no configuration and skips the store without any error.
        keyValueStorePersistence.deleteForRun(tools, runId, deployment);

        runtimeDataPersistence.deleteForRun(tools, runId);
        runPersistence.delete(tools, runId);
        partitionPersistence.deleteForRun(tools, runId);
        metricsPersistence.deleteForRun(tools, runId);
        errorPersistence.deleteForRun(tools, runId);
        logEventPersistence.deleteForRun(tools, runId);
    }
}
