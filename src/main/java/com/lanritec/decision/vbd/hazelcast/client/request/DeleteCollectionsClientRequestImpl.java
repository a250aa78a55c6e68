/*
 * Serializable request that deletes collections on the node that runs it, with an empty name set
 * standing for all of them.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.client.request.DeleteCollectionsClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Deletes the named collections, or every collection when none is named.
 */
final class DeleteCollectionsClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements DeleteCollectionsClientRequest {

    private static final long serialVersionUID = 1L;

    private final ImmutableSet<String> collections;

    /** All collections. */
    DeleteCollectionsClientRequestImpl() {
        // An empty set stands for every collection.
        this.collections = ImmutableSet.of();
    }

    DeleteCollectionsClientRequestImpl(ImmutableSet<String> collections) {
        this.collections = collections;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        // An empty set takes the engine's delete-all call, which does not list names.
        if (collections.isEmpty()) {
            engine.deleteAllCollections();
        } else {
            // Deletes only the given names, which the ImmutableSet keeps free of duplicates.
            engine.deleteCollections(collections.toArray(new String[0]));
        }
        return null;
    }
}
