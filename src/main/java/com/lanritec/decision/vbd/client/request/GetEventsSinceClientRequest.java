package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.event.Event;

import java.util.List;

/**
 * The client request for retrieving the events since a given time.
 */
public interface GetEventsSinceClientRequest extends ClientRequest<List<Event>> {

}
