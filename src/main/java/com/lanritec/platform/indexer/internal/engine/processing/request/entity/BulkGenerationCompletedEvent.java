/*
 * Posted once generation for an entity has finished, carrying the number of instances that were
 * enqueued for indexing.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.processing.request.AbstractEntityEvent;

/**
 * Event indicating that the generation of bulk indexing requests has been completed.
 */
public class BulkGenerationCompletedEvent extends AbstractEntityEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR
    /**
     * Taken from BulkRequestEnqueuer.getEnqueuedCounter, so it counts keys in index bulks only,
     * and it is still reported when generation stopped on an error.
     */
    private final int enqueued;

    public BulkGenerationCompletedEvent(IndexableEntity entity, int enqueued) {
        super(entity);
        this.enqueued = enqueued;
    }

    public int getEnqueued() {
        return enqueued;
    }
}
