package com.lanritec.dsm.dnode.api.dataflow.resilience;

import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Implementations receive the failing records of one run in a batch and may hold some back until
 * flush is called for the same run id.
 */
public interface ErrorHandler
{

    /**
     * Handles an error that occurred at the node level.
     * 
     * @param requestor
     * @param errorRecords
     * @param runId
     * @return details about what was done when the error was handled encoded
     *         in a new {@link ErrorHandlerResult}
     */
    ErrorHandlerResult handle(PublicAPI requestor, List<ErrorRecord> errorRecords, String runId);

    /**
     * This method serves as a hook for a {@link ErrorHandler} to do things such
     * as write unprocessed errors as a batch to a data source.
     * 
     * @param requestor
     * @param runId
     */
    void flush(PublicAPI requestor, String runId);
}
