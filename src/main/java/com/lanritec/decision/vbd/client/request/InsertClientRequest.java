package com.lanritec.decision.vbd.client.request;

/**
 * The client request for inserting records.
 */
public interface InsertClientRequest extends ClientRequest<Void> {

}
