/*
 * Per-node entry point to data flow runs. The abstract methods give the configuration, listeners,
 * lookups by type and child instances. The default methods map older names onto the
 * DataFlowRunManager calls start, stop, startById, reprocessFailedPartitions and
 * updateRunConfiguration, and add no logic of their own. The getById overload without tools runs
 * the lookup through ServiceHelper.executeInPrpcContext, so callers that hold no PublicAPI can
 * still use it.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import com.lanritec.dsm.dnode.impl.dataflow.listener.Listener;
import com.lanritec.dsm.dnode.impl.dataflow.model.TaskStatus;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * The data flow service of a node (or one of its service instances): starts, stops and looks up
 * the runs of data flows through its {@link DataFlowRunManager}. The default methods are the
 * service's older names of the same actions.
 */
public interface DataFlowService extends DataFlowRunManager {

    DataFlowServiceConfig getConfiguration();

    /**
     * Every run of the given type, resolved; blocks until all are.
     */
    List<DataFlowRun> getByType(PublicAPI tools, DataFlowRun.DataFlowRunType runType);

    void addListener(Listener listener);

    void removeListeners(Listener... listeners);

    /**
     * This service when it has the given instance name, else its child instance of that name.
     */
    com.google.common.base.Optional<DataFlowService> getService(String instanceName);

    /**
     * @return the run, or null when there is none of that id
     */
    default DataFlowRun getById(PublicAPI tools, String runId) {
        return getRunById(tools, runId).orElse(null);
    }

    /**
     * The run of that id looked up in a context of the engine; null when there is none.
     */
    default DataFlowRun getById(String runId) {
        // Wraps the lookup in a PrpcRunnable so that a PublicAPI exists for it; the anonymous
        // class calls the two-argument overload, which unwraps the Optional to null.
        return ServiceHelper.executeInPrpcContext(new PrpcRunnable<DataFlowRun>() {
            @Override
            public DataFlowRun run(PublicAPI tools) {
                return getById(tools, runId);
            }
        });
    }

    /**
     * Starts a run of the given configuration (a new run when it has no run id).
     */
    default DataFlowRun activate(PublicAPI tools, DataFlowRunConfig runConfig) {
        return start(tools, runConfig);
    }

    /**
     * Asks the run to stop; ERROR when it could not take the request now.
     */
    default TaskStatus deactivate(PublicAPI tools, String runId) {
        // Converts stop's Response with TaskStatus.from, so callers of this older name get a
        // TaskStatus and not the Response.
        return TaskStatus.from(stop(tools, runId));
    }

    /**
     * The same stop request as deactivate, but the Response is returned unconverted; pausing and
     * stopping are one call here.
     */
    default Response pause(PublicAPI tools, String runId) {
        return stop(tools, runId);
    }

    /**
     * Starts a stopped run again from where it stopped.
     */
    default DataFlowRun resume(PublicAPI tools, String runId) {
        return startById(tools, runId);
    }

    /**
     * Processes again the partitions of the run that failed.
     */
    default Response resubmitFailed(PublicAPI tools, String runId) {
        return reprocessFailedPartitions(tools, runId);
    }

    /**
     * DataFlowRunConfigUpdateException from updateRunConfiguration passes straight through to the
     * caller.
     */
    default Response updateRunConfig(PublicAPI tools, DataFlowRunConfig runConfig) throws DataFlowRunConfigUpdateException {
        return updateRunConfiguration(tools, runConfig);
    }
}
