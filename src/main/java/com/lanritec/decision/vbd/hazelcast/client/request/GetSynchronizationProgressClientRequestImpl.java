/*
 * Asks a VBD engine how far the synchronization of one named collection has come.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.GetSynchronizationProgressClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;

/**
 * How far the synchronization of a collection has come.
 */
final class GetSynchronizationProgressClientRequestImpl extends AbstractHazelcastClientRequest<SynchronizationProgress> implements GetSynchronizationProgressClientRequest {

    private static final long serialVersionUID = 1L;

    private final String collectionName;

    GetSynchronizationProgressClientRequestImpl(String collectionName) {
        this.collectionName = collectionName;
    }

    @Override
    SynchronizationProgress executeOn(VBDEngine engine) {
        // DistributedHazelcastServiceEngine has no synchronization source and throws
        // UnsupportedOperationException here, so this request always fails against that engine.
        return engine.getSynchronizationProgress(collectionName);
    }
}
