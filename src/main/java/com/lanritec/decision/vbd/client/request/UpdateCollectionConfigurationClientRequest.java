package com.lanritec.decision.vbd.client.request;

/**
 * The client request for updating a collection configuration.
 */
public interface UpdateCollectionConfigurationClientRequest extends ClientRequest<Void> {

}
