/*
 * Immutable request to reindex one entity, carrying a tracking id, a tracking version, and a flag
 * for whether attachments should also be indexed. A shared UNRESOLVED instance with a null entity
 * stands for a request whose entity is not known, and isResolved tells the two apart.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.Objects;

/**
 * Request to reindex an entity.
 */
public class EntityIndexRequest implements IndexRequest {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR
    /**
     * The only instance with a null entity, because the public constructors reject a null entity.
     */
    public static final EntityIndexRequest UNRESOLVED = new EntityIndexRequest();

    private final String trackingId;
    private final IndexableEntity entity;
    private final long trackingEntityVersion;
    private final boolean indexAttachments;

    private EntityIndexRequest() {
        trackingId = null;
        entity = null;
        // Returned by getTrackingEntityVersion for the sentinel, matching the default used by the
        // short public constructor.
        trackingEntityVersion = -1L;
        indexAttachments = false;
    }

    public EntityIndexRequest(String trackingId, IndexableEntity entity) {
        // Defaults: tracking version -1 and no attachment indexing.
        this(trackingId, entity, -1L, false);
    }

    public EntityIndexRequest(String trackingId, IndexableEntity entity, long trackingEntityVersion, boolean indexAttachments) {
        // A null entity throws NullPointerException here, which keeps isResolved true for every
        // instance built through this constructor.
        this.entity = Objects.requireNonNull(entity);
        this.trackingId = trackingId;
        this.trackingEntityVersion = trackingEntityVersion;
        this.indexAttachments = indexAttachments;
    }

    @Override
    public IndexableEntity getIndexableEntity() {
        return entity;
    }

    @Override
    public String getTrackingId() {
        return trackingId;
    }

    @Override
    public boolean isResolved() {
        return null != entity;
    }

    public boolean isIndexAttachments() {
        return indexAttachments;
    }

    @Override
    public void logArrival(LogHelper handlerLogHelper) {
        // Checking first means the message arguments are not evaluated when debug logging is off.
        if (handlerLogHelper.isDebugEnabled()) {
            handlerLogHelper.debug("[Indexer][Track: '%s'] Processing entity reindex request for entity '%s'",
                                   getTrackingId(), getIndexableEntity().getKey());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntityIndexRequest that = (EntityIndexRequest) o;
        // Equality needs all four fields to match, so two requests for the same entity with
        // different tracking ids are not equal.
        return Objects.equals(entity, that.entity)
                && Objects.equals(trackingId, that.trackingId)
                && Objects.equals(trackingEntityVersion, that.trackingEntityVersion)
                && Objects.equals(indexAttachments, that.indexAttachments);
    }

    @Override
    public int hashCode() {
        // Hashing only the entity agrees with equals, since equal requests always share an entity;
        // requests that differ only in tracking id or version collide.
        return Objects.hash(entity);
    }

    @Override public long getTrackingEntityVersion() {
        return trackingEntityVersion;
    }
}
