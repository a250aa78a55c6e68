/*
 * Asks a VBD engine for the earliest and latest record time of one collection, named when the
 * request is built.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.request.GetCollectionTimeRangeClientRequest;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * The time range of the records of a collection.
 */
final class GetCollectionTimeRangeClientRequestImpl extends AbstractHazelcastClientRequest<TimeRange> implements GetCollectionTimeRangeClientRequest {

    private static final long serialVersionUID = 1L;

    private final String collectionName;

    GetCollectionTimeRangeClientRequestImpl(String collectionName) {
        this.collectionName = collectionName;
    }

    @Override
    TimeRange executeOn(VBDEngine engine) {
        // With DistributedHazelcastServiceEngine, an empty or unknown collection yields
        // TimeRange.EMPTY, and a single record at time 42 yields the range 42 to 42.
        return engine.getCollectionTimeRange(collectionName);
    }
}
