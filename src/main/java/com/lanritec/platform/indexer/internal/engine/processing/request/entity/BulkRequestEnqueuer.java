/*
 * Turns key collections from one entity reindex request into queued bulk requests, either plain or
 * upsert BulkIndexRequests or BulkAttachmentRequests. Each bulk gets a tracking id made from the
 * parent request's id and a running number, so a parent id of abc produces abc-1, abc-2 and so on
 * across all three kinds. The instance keeps two mutable counters, which is why one enqueuer is
 * created per entity request.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.bulk.BulkIndexRequest;

/**
 * Enqueues bulks.
 *
 * <p>
 * Not thread-safe. The behavior is undefined if a single instance needs to be used between threads.
 */
final class BulkRequestEnqueuer {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR
    private final QueueFacade batchQueue;
    private final EntityIndexRequest request;
    private final int maxBulkDivisionSteps;
    /**
     * Keys sent in index bulks; attachment bulks do not add to it.
     */
    private int enqueuedCounter = 0;
    /**
     * Number of requests of any kind enqueued so far, and the source of each tracking-id suffix.
     */
    private int requestsCounter = 0;

    BulkRequestEnqueuer(QueueFacade batchQueue, EntityIndexRequest request, int maxBulkDivisionSteps) {
        this.batchQueue = batchQueue;
        this.request = request;
        this.maxBulkDivisionSteps = maxBulkDivisionSteps;
    }

    String enqueueSingleBulk(KeyCollection keyCollection) {
        String trackingId = nextTrackingId();
        batchQueue.enqueue(map(keyCollection, trackingId).build());
        // The count is updated only after enqueue returns, so keys of a bulk whose enqueue throws
        // are not counted.
        enqueuedCounter += keyCollection.getKeys().size();
        return trackingId;
    }

    String enqueueSingleUpsertBulk(KeyCollection keyCollection) {
        String trackingId = nextTrackingId();

        // Same as a plain bulk, except the request is marked as upsert, and the handler applies
        // that flag to each fetched instance.
        batchQueue.enqueue(map(keyCollection, trackingId)
                                   .isUpsert(true)
                                   .build());

        enqueuedCounter += keyCollection.getKeys().size();
        return trackingId;
    }

    private BulkIndexRequest.Builder map(KeyCollection keyCollection, String trackingId) {
        // A fresh bulk has not been divided yet, so the counter starts at 0; the division limit
        // comes from the settings value passed in by BulkGenerator.
        return new BulkIndexRequest.Builder()
                .trackingId(trackingId)
                .entity(keyCollection.getEntity())
                .className(keyCollection.getClassName())
                .keys(keyCollection.getKeys())
                .divisionCounter(0)
                .maxDivisions(maxBulkDivisionSteps)
                .trackingEntityVersion(request.getTrackingEntityVersion());
    }

    String enqueueSingleAttachmentBulk(KeyCollection keyCollection) {
        String trackingId = nextTrackingId();
        batchQueue.enqueue(new BulkAttachmentRequest.Builder()
                                   .trackingId(trackingId)
                                   .entity(keyCollection.getEntity())
                                   .className(keyCollection.getClassName())
                                   .keys(keyCollection.getKeys())
                                   .trackingEntityVersion(request.getTrackingEntityVersion())
                                   .build());
        // No change to enqueuedCounter here, unlike the index-bulk methods.
        return trackingId;
    }

    int getEnqueuedCounter() {
        return enqueuedCounter;
    }

    private String nextTrackingId() {
        // Pre-increment, so the first id ends in -1, not -0.
        requestsCounter++;
        return request.getTrackingId() + '-' + requestsCounter;
    }

}
