/*
 * Fetches from a VBD engine the store's events that come after a given point, returned as a fresh
 * list.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.GetEventsSinceClientRequest;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of the store after the given one.
 */
final class GetEventsSinceClientRequestImpl extends AbstractHazelcastClientRequest<List<Event>> implements GetEventsSinceClientRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Passed unchanged to getEventsSince. DistributedHazelcastServiceEngine compares it with event
     * sequence numbers and keeps only those strictly greater, so 0 returns every event.
     */
    private final long timestamp;

    GetEventsSinceClientRequestImpl(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    List<Event> executeOn(VBDEngine engine) {
        return new ArrayList<>(engine.getEventsSince(timestamp));
    }
}
