/*
 * Carries one entity to purge and a tracking id; PurgeRequestCoder decodes pages into it and
 * PurgeRequestHandler consumes it. A request built through unresolved() has neither field set and
 * reports itself unresolved.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.Objects;

/**
 * The purge is specialization of internal request, carrying information about the indexable entries
 *
 */
public class PurgeRequest implements IndexRequest {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final String trackingId;
    private final IndexableEntity entity;

    public PurgeRequest(String trackingId, IndexableEntity entity) {
        this.trackingId = trackingId;
        this.entity = entity;
    }

    @Override
    public String getTrackingId() {
        return trackingId;
    }

    @Override
    public IndexableEntity getIndexableEntity() {
        return entity;
    }

    /**
     * Resolution depends only on the entity, so a request with an entity but a null tracking id
     * still counts as resolved.
     */
    @Override
    public boolean isResolved() {
        return null != entity;
    }

    @Override
    public void logArrival(LogHelper handlerLogHelper) {
        // The debug check avoids building the message when debug is off; when it runs, the entity
        // is dereferenced, so it expects a resolved request.
        if (handlerLogHelper.isDebugEnabled()) {
            handlerLogHelper.debug("[Indexer][Track: '%s'] Processing entity delete request for entity '%s'",
                    getTrackingId(),
                    getIndexableEntity().getKey());
        }
    }

    /**
     * Purge requests track no entity version; this constant is what the coder writes into the
     * encoded page.
     */
    @Override
    public long getTrackingEntityVersion() {
        return -1L;
    }

    public static PurgeRequest unresolved() {
        return new PurgeRequest();
    }

    private PurgeRequest() {
        this.trackingId = null;
        this.entity = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass means an instance of a subclass never equals a PurgeRequest,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PurgeRequest that = (PurgeRequest) o;
        return Objects.equals(trackingId, that.trackingId) &&
               Objects.equals(entity, that.entity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trackingId, entity);
    }
}
