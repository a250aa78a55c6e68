package com.lanritec.decision.vbd.client.request;

/**
 * The client request for deleting collections.
 */
public interface DeleteCollectionsClientRequest extends ClientRequest<Void> {

}
