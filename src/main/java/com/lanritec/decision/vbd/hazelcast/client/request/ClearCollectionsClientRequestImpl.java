/*
 * Serializable request that picks one of three engine clear calls from its name set and optional
 * time range when it runs on a node.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.request.ClearCollectionsClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Clears the records of the named collections (of those within the time range when one is given), or of every collection when none is named.
 */
final class ClearCollectionsClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements ClearCollectionsClientRequest {

    private static final long serialVersionUID = 1L;

    private final ImmutableSet<String> collections;
    /**
     * A null range means the whole of each collection is cleared.
     */
    private final TimeRange timeRange;

    /** All collections. */
    ClearCollectionsClientRequestImpl() {
        // An empty set with no range means every collection.
        this(ImmutableSet.of(), null);
    }

    ClearCollectionsClientRequestImpl(ImmutableSet<String> collections) {
        this(collections, null);
    }

    ClearCollectionsClientRequestImpl(ImmutableSet<String> collections, TimeRange timeRange) {
        this.collections = collections;
        this.timeRange = timeRange;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        String[] names = collections.toArray(new String[0]);
        // The range is checked first: any non-null range takes the ranged call with the names as
        // given, even when the array is empty.
        if (timeRange != null) {
            engine.clearCollections(names, timeRange);
        } else if (collections.isEmpty()) {
            // Reached only when there is no range and no names.
            engine.clearAllCollections();
        } else {
            engine.clearCollections(names);
        }
        return null;
    }
}
