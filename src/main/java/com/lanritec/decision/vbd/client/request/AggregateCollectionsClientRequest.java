package com.lanritec.decision.vbd.client.request;

/**
 * The client request for aggregating collections.
 */
public interface AggregateCollectionsClientRequest extends ClientRequest<Void> {

}
