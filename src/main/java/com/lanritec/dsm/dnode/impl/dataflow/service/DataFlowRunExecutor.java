/*
 * Starts or stops processing of a data flow run on this node. A run starts either in realtime with
 * a session assignment or in batch with a seed count. Both start methods return a
 * RunExecutionCallBackHandler, and stopProcessing returns a boolean.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.Assignment;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunExecutionCallBackHandler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface DataFlowRunExecutor {

    RunExecutionCallBackHandler startProcessingRealtime(PublicAPI tools, DataFlowRunConfig runConfig, DataFlowRunInternal run,
        Assignment.SessionAssignment assignment);

    RunExecutionCallBackHandler startProcessingBatch(PublicAPI tools, DataFlowRunConfig runConfig, DataFlowRunInternal run,
        int numSeeds);

    boolean stopProcessing(PublicAPI tools, String runId);

}
