/*
 * Queries about runs on this node: how many run locally, threads per run, whether a run is
 * running, and all local runs.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.api.stream.DataObservable;

public interface DataFlowMonitoring {

    int getNumberOfLocallyRunningRuns();

    int getNumberOfProcessingThreads(String runId);

    boolean isRunning(String runId);

    DataObservable<String> getAllLocalRuns();

}
