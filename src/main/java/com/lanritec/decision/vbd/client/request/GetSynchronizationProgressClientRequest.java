package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.sync.SynchronizationProgress;

/**
 * The client request for retrieving the synchronization progress of a collection.
 */
public interface GetSynchronizationProgressClientRequest extends ClientRequest<SynchronizationProgress> {

}
