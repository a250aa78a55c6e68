package com.lanritec.dsm.dnode.api.dataflow.service;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

/**
 * Represents the interaction for a dataflow run. A run interacts with its
 * respective task/dataflow objects and controls the run within there.
 * 
 *
 */
public interface DataFlowRunManager
{

    /**
     * Starts an instance of this {@link DataFlow}
     * 
     * @param tools
     *            the PRPC API object
     * @param runConfig
     *            the configuration for this run
     * @return The {@link DataFlowRun} instance
     */
    DataFlowRun start(PublicAPI tools, DataFlowRunConfig runConfig);

    /**
     * Start up an existing run
     * 
     * @param tools
     *            the PRPC API object
     * @param runId
     *            the run you want to run
     * @return The {@link DataFlowRun} instance
     */
    DataFlowRun startById(PublicAPI tools, String runId);

    /**
     * Restarts this run instance. Starting the beginning of the graph, reading
     * and distributing the {@link Partition}s and executing down the graph.
     *
     * @param tools
     *            the PRPC API object
     * @param runId
     *            The run id to restart.
     * @return the response
     */
    public Response restart(PublicAPI tools, String runId);

    /**
     * Attempts to stop the run on active nodes. That is, nodes attached to
     * active task/dataflow runs.
     * <p>
     * This cannot guarantee that the run is stopped, rather, it attempts to send
     * out a request to all active nodes to stop the run. It also sets the run as
     * stopped, setting it as IDLE in the UI
     *
     * @param runId
     *            the run id to stop
     */
    Response stop(final PublicAPI tools, final String runId);

    /**
     * Reprocess failed partitions (if allowed)
     *
     * @param runId
     *            the run id whose partitions you want to reprocess
     * @return the Response Object contains the statusCode and statusMessage
     */
    Response reprocessFailedPartitions(PublicAPI tools, String runId);

    /**
     * Gets a future that is completed when this run (identified with the
     * unique,
     * generated id) completes
     * 
     * @return the completion future of the run
     */
    ListenableFuture<RunState> getCompletionFuture(final PublicAPI tools, final String runId);

    /**
     * This will delete a run from the system.
     * It will include all configs, runtime data and {@link RunMonitor}.
     * If called on a running run, a best effort to stop it will be made, but seeing it doesn't have a list of active
     * nodes anymore the best way to ensure it stops would be to stop the service node
     *
     * @param tools the API tools object
     * @param runId The run id to delete
     * @return whether or not any objects were deleted
     */
    boolean delete(PublicAPI tools, String runId);

    /**
     * Updates the run configuration of an existing run. The properties you want to update are passed into the
     * {@link DataFlowRunConfig}.
     * When updated this run will not be started, nor will the nodes be affected.
     * It is however now ready to be restarted via {@link #restart(PublicAPI, String)}.
     *
     * @param tools the API tools object
     * @param config The run configuration with the run id and the properties you want to update
     * @return a response object indicating which details gets updated if successfully got updated.
     * @throws DataFlowRunConfigUpdateException when updating the run config is not allowed
     */
    Response updateRunConfiguration(PublicAPI tools, DataFlowRunConfig config)
        throws DataFlowRunConfigUpdateException;

    /**
     * Retrieves the {@link DataFlowRun} for the runId (if it exists in the system)
     *
     * @param tools the API tools object
     * @param runId The run id of the run you are interested in
     * @return an {@link Optional} of the {@link DataFlowRun} for the given runId
     */
    Optional<DataFlowRun> getRunById(PublicAPI tools, String runId);

    /**
     * Emits run ids, not run objects; look each one up with getRunById.
     */
    DataObservable<String> getRunsByType(PublicAPI tools, DataFlowRun.DataFlowRunType runType);

    /**
     * Retrieves an up-to-date snapshot of the run progress
     *
     * @param runId the run ID that the progress is requested for
     * @return an {@link Optional} of the run progress metrics
     */
    Optional<DataFlowRunProgressSnapshot> getProgressSnapshotFor(PublicAPI tools, String runId);

    /**
     * Empty when no progress is known for that node in the run.
     */
    Optional<NodeProgressSnapshot> getNodeProgressSnapshotFor(PublicAPI tools, String runId,
        String nodeName);
}
