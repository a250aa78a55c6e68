/*
 * Gives access to the persistence stores for runs, partitions, metrics, errors, log events and
 * runtime data. It also declares clearing and deleting of a run by pzInsKey, each in a plain form
 * and in a form that also takes a ServiceDeployment.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface DataFlowRunPersistenceManager {
    RunPersistence getRunPersistence();

    PartitionPersistence getPartitionPersistence();

    MetricsPersistence getMetricsPersistence();

    ErrorsPersistence getErrorPersistence();

    LogEventPersistence getLogEventPersistence();

    RuntimeDataPersistence getRuntimeDataPersistence();

    void clearPreviousState(PublicAPI tools, String pzInsKey);

    void clearPreviousStateIncludingKvs(PublicAPI tools, String pzInsKey, ServiceDeployment nodeInstance);

    void deleteRun(PublicAPI tools, String pzInsKey);

    void deleteRunIncludingKvs(PublicAPI tools, String pzInsKey, ServiceDeployment nodeInstance);
}
