/*
 * Asks the search manager to recompute the replica count of the indexes, using the thread the job
 * runs on. It answers "Success", or it logs the runtime exception that stopped it and answers with
 * that exception's message, so the failure never leaves the job.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * Runs on a remote index node when a node leaves search: that node sets the replica count of
 * every index to fit the index nodes that remain.
 */
public class UpdateReplicaCountJob implements Job<FTSRemoteRequest, UpdateReplicaCountResponse> {

    private static final LogHelper oLog = new LogHelper(UpdateReplicaCountJob.class);

    @Override
    public UpdateReplicaCountResponse execute(FTSRemoteRequest request) {
        try {
            // The request's content is never read. Only the current thread from ThreadContainer
            // goes to updateNumOfReplicas.
            PRModulesProvider.get().getPegaSearch().getPegaSearchManager().updateNumOfReplicas(ThreadContainer.get());
            return new UpdateReplicaCountResponse("Success");
        } catch (RuntimeException e) {
            oLog.error(e, "Unable to update the replica count");
            return new UpdateReplicaCountResponse(e.getMessage());
        }
    }
}
