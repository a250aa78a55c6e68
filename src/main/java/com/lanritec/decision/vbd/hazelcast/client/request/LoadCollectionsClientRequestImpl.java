/*
 * Asks a VBD engine to load a set of collections named when the request is built.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.client.request.LoadCollectionsClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Loads the named collections into the node's store.
 */
final class LoadCollectionsClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements LoadCollectionsClientRequest {

    private static final long serialVersionUID = 1L;

    private final ImmutableSet<String> collections;

    LoadCollectionsClientRequestImpl(ImmutableSet<String> collections) {
        this.collections = collections;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        // The set becomes an array for the engine's varargs call.
        // DistributedHazelcastServiceEngine stores a default configuration for any name it lacks
        // and logs a loaded event with the record count.
        engine.loadCollections(collections.toArray(new String[0]));
        return null;
    }
}
