/*
 * Checks that a VBD engine answers, returning nothing.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.PingClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Checks that the node's store is up.
 */
final class PingClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements PingClientRequest {

    private static final long serialVersionUID = 1L;

    @Override
    Void executeOn(VBDEngine engine) {
        // Any exception from the engine reaches the caller. DistributedHazelcastServiceEngine
        // throws VBDServiceNotActiveException when it has not been started or its member is not
        // running.
        engine.ping();
        return null;
    }
}
