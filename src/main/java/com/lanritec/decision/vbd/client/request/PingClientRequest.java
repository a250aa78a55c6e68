package com.lanritec.decision.vbd.client.request;

/**
 * The client request for pinging the service.
 */
public interface PingClientRequest extends ClientRequest<Void> {

}
