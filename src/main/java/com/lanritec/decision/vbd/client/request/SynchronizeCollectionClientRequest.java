package com.lanritec.decision.vbd.client.request;

/**
 * The client request for synchronizing a collection.
 */
public interface SynchronizeCollectionClientRequest extends ClientRequest<Void> {

}
