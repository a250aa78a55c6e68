package com.lanritec.decision.vbd.client.request;

/**
 * The client request for loading collections.
 */
public interface LoadCollectionsClientRequest extends ClientRequest<Void> {

}
