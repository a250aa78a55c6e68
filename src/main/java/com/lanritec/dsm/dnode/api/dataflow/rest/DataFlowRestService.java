package com.lanritec.dsm.dnode.api.dataflow.rest;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

/**
 * Contains data flow rest service methods. Can be used to inspect the state of
 * a dataflow system, monitor/test service instances and examine the details of
 * runs.
 */
public interface DataFlowRestService
{
    
    /**
     * Each method returns empty when there is nothing to report for the given service instance or
     * run.
     */
    Optional<JsonResponse> getStatistics(PublicAPI pegaTools, String serviceInstance);

    Optional<JsonResponse> getDataFlowServices(PublicAPI publicAPI);

    Optional<JsonResponse> getServiceInstanceDetails(PublicAPI publicAPI, String serviceInstanceName);

    Optional<JsonResponse> getRunDetails(PublicAPI publicAPI, String runId);

    Optional<JsonResponse> getRunMetrics(PublicAPI publicAPI, String runId);

    Optional<JsonResponse> getRunPartitions(PublicAPI publicAPI, String runId);

    Optional<JsonResponse> getRunKvsEntries(PublicAPI publicAPI, String runId);

    Optional<JsonResponse> getRunLifecycleEvents(PublicAPI publicAPI, String runId);

    Optional<JsonResponse> getRunWarnings(PublicAPI publicAPI, String runId);

    /**
     * The limit caps how many runs are returned for the service instance.
     */
    Optional<JsonResponse> getTopRuns(PublicAPI publicAPI, String serviceInstance, int limit);
}
