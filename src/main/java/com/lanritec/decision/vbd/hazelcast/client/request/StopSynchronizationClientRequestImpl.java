/*
 * Asks a VBD engine to stop synchronizing one named collection, returning nothing.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.StopSynchronizationClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Stops the synchronization of a collection.
 */
final class StopSynchronizationClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements StopSynchronizationClientRequest {

    private static final long serialVersionUID = 1L;

    private final String collectionName;

    StopSynchronizationClientRequestImpl(String collectionName) {
        this.collectionName = collectionName;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        // DistributedHazelcastServiceEngine throws UnsupportedOperationException here, so this
        // request always fails against that engine.
        engine.stopSynchronization(collectionName);
        return null;
    }
}
