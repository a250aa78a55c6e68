/*
 * Stops a data flow service instance by stopping the local runs that belong to it, in two passes:
 * resumable runs first, then non-resumable ones. `stop` returns an observable whose body calls
 * `DataFlowThreadContext.stopAllLocalRuns` once per pass, each with `shouldStopLocalRun` as the
 * filter. It completes the subscriber only after both calls return. The `clientMode` flag is not
 * read.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.RunConfiguration;
import com.lanritec.belvarex.priv.logging.SLF4JLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowServiceInstanceStopOperation extends StopOperation {
    private static final Logger log = LoggerFactory.getLogger(DataFlowServiceInstanceStopOperation.class);

    private final AbstractDsmService dataFlowService;

    DataFlowServiceInstanceStopOperation(AbstractDsmService dataFlowService) {
        super(dataFlowService);
        this.dataFlowService = dataFlowService;
    }

    @Override
    public DataObservable<Void> stop(boolean clientMode) {
        return DataObservables.create((tools, subscriber) -> {
            log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Shutting down [{}], waiting for all local runs to stop", dataFlowService);
            // Resumable runs are stopped first, then the non-resumable ones
            DataFlowThreadContext.stopAllLocalRuns(tools, (context) -> shouldStopLocalRun(context, true));
            DataFlowThreadContext.stopAllLocalRuns(tools, (context) -> shouldStopLocalRun(context, false));
            log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Finished data flow service [{}] shutdown", dataFlowService);
            // This line is reached only after both stop passes have returned, so completion means
            // the shutdown sequence ran through.
            subscriber.onCompleted(tools);
        });
    }

    /**
     * Acts as the filter for one pass. It rejects a null context, a run without a configuration,
     * and any run whose resumable flag differs from the pass being run. Because of that, each run
     * can match at most one of the two passes.
     */
    private boolean shouldStopLocalRun(DataFlowThreadContext threadContext, boolean resumable) {
        if (threadContext == null) {
            return false;
        }
        RunConfiguration runConfiguration = threadContext.getRunConfiguration();
        if (runConfiguration == null) {
            return false;
        }
        if (threadContext.getDataFlow().isResumable() != resumable) {
            return false;
        }
        // A run counts as local only when the `pyServiceInstanceName` on its run page equals this
        // instance's name.
        boolean isRunRunningOnThisService = runConfiguration.getPage().getString("pyServiceInstanceName").equals(dataFlowService.getInstanceName());
        log.info("Will {} stop run [{}]", isRunRunningOnThisService ? "" : "not", runConfiguration.getRunId());
        return isRunRunningOnThisService;
    }
}
