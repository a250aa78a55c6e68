package com.lanritec.decision.vbd.client.request;

/**
 * The client request for stopping the synchronization of a collection.
 */
public interface StopSynchronizationClientRequest extends ClientRequest<Void> {

}
