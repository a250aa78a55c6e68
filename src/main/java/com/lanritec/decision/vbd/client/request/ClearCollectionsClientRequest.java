package com.lanritec.decision.vbd.client.request;

/**
 * The client request for clearing collections.
 */
public interface ClearCollectionsClientRequest extends ClientRequest<Void> {
}
