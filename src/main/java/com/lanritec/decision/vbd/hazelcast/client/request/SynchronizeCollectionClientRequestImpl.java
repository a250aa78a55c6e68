/*
 * Asks a VBD engine to synchronize one named collection with its source, returning nothing.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.SynchronizeCollectionClientRequest;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Synchronizes a collection with its source; the mapping names the source's columns of the application's properties.
 */
final class SynchronizeCollectionClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements SynchronizeCollectionClientRequest {

    private static final long serialVersionUID = 1L;

    private final AppAttributeMapping mapping;
    private final String collectionName;

    SynchronizeCollectionClientRequestImpl(AppAttributeMapping mapping, String collectionName) {
        this.mapping = mapping;
        this.collectionName = collectionName;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        // DistributedHazelcastServiceEngine has no source to synchronize with and throws
        // UnsupportedOperationException, so this request always fails against that engine.
        engine.synchronizeCollection(collectionName);
        return null;
    }
}
