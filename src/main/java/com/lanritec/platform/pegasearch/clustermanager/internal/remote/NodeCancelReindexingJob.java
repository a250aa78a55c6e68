/*
 * Looks up this node's index manager, builds the index details from the request's index type and
 * its base class's index name, and asks the indexer to cancel. A runtime failure does not escape
 * the job. It is logged with the base class and the request id, and it becomes the response's
 * message, so the caller always gets an answer.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.internal.IndexDelegatorInternal;

/**
 * Runs on the node that does the indexing and cancels its reindexing (or sync) of the index of the
 * requested base class. The cancel stays local: this node triggers no further remote cancel.
 */
public class NodeCancelReindexingJob implements Job<NodeCancelReindexingRequest, NodeCancelReindexingResponse> {

    private static final LogHelper oLog = new LogHelper(NodeCancelReindexingJob.class);

    @Override
    public NodeCancelReindexingResponse execute(NodeCancelReindexingRequest request) {
        try {
            PegaIndexManager indexManager = PRModulesProvider.get().getPegaSearch().getPegaIndexManager();
            // The request carries only a base class name, and the index manager turns it into the
            // index name. The second argument to cancel, false, keeps the cancel on this node, and
            // isSync chooses between cancelling the sync and cancelling the reindexing.
            IndexDetails indexDetails = new IndexDetails(request.getIndexType(), indexManager.getIndexName(request.getBaseClassName()));
            ((IndexDelegatorInternal) indexManager.getIndexer()).cancel(indexDetails, false, request.isSync());
            return new NodeCancelReindexingResponse("Success");
        } catch (RuntimeException e) {
            oLog.error(e, "Unable to cancel indexing of %s on node %s", request.getBaseClassName(), request.getId());
            // The message is whatever the exception carries and may be null.
            return new NodeCancelReindexingResponse(e.getMessage());
        }
    }
}
