/*
 * Runs build and sync requests for an index named by IndexDetails, cancels them, waits for them to
 * finish and reports request and index status. It also pushes updates from clipboard pages.
 * Methods with a leading underscore take a ParameterPage instead of separate flags.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

public interface IndexDelegatorAPI
{
    final String VERSION = "$Id:$";

    void buildIndex( IndexDetails indexDetails, boolean sync );
    /**
     * Each buildIndex overload adds to the one before it: first an IndexMode and a list of string
     * params, then a force-create flag.
     */
    void buildIndex( IndexDetails indexDetails, boolean sync, IndexMode indexMode, List<String> params );
    void buildIndex( IndexDetails indexDetails, boolean sync, IndexMode indexMode, List<String> params, boolean isForceCreateIndex );
    void _buildIndex( IndexDetails indexDetails, ParameterPage parameterPage );

    void _syncIndex( IndexDetails indexDetails, ParameterPage parameterPage );
    void syncIndex( IndexDetails indexDetails, boolean sync );

    void cancel( IndexDetails indexDetails, boolean reset );
    /**
     * These methods block and declare InterruptedException, so callers must handle interruption
     * while they wait.
     */
    void waitTillCompletion( IndexDetails indexDetails ) throws InterruptedException;
    void waitTillCompletion( IndexDetails indexDetails, boolean longWait ) throws InterruptedException;
    RequestStatus getRequestStatus( IndexDetails indexDetails );

    IndexStatus getIndexStatus(IndexDetails indexName);

    void updateIndex(ClipboardPage parameterPage);

    RequestStatus getSyncRequestStatus(IndexDetails indexDetails);
    void updateIndex(IndexDetails indexDetails,  ClipboardPage objectsContainer);


}
