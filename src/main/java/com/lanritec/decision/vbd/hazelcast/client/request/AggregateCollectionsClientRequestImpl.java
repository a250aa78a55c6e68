/*
 * Serializable request that aggregates collections on the node that runs it, turning an empty name
 * set into the node's full list of collections.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.client.request.AggregateCollectionsClientRequest;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Aggregates the named collections, or every collection when none is named.
 */
final class AggregateCollectionsClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements AggregateCollectionsClientRequest {

    private static final long serialVersionUID = 1L;

    private final ImmutableSet<String> collections;

    /** All collections. */
    AggregateCollectionsClientRequestImpl() {
        // An empty set stands for every collection; the names are resolved only when the request
        // runs.
        this.collections = ImmutableSet.of();
    }

    AggregateCollectionsClientRequestImpl(ImmutableSet<String> collections) {
        this.collections = collections;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        if (collections.isEmpty()) {
            // Uses the collections available on the executing node at run time, not those known
            // when the request was built.
            engine.aggregateCollections(engine.getAvailableCollections().stream().map(CollectionConfiguration::getCollectionName).toArray(String[]::new));
        } else {
            // Passes exactly the given names, which an ImmutableSet keeps free of duplicates.
            engine.aggregateCollections(collections.toArray(new String[0]));
        }
        return null;
    }
}
