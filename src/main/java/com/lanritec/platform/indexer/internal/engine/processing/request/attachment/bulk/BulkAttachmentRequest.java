/*
 * Carries one indexing request that names a class and a list of instance keys whose attachments
 * are to be indexed, along with a tracking id, the resolved entity and a tracking entity version.
 * Requests are made either through the nested Builder, whose build passes its collected fields to
 * the private constructor, or taken from the shared UNRESOLVED placeholder. Once built, every
 * field is final and the key list is an immutable copy, so a request can be passed between
 * handlers or used as a map key without changing.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.List;
import java.util.Objects;

/**
 * Bulk request to index attachments for a list of instance keys of one class. It is immutable; the
 * key list is copied into an ImmutableList.
 */
public class BulkAttachmentRequest implements IndexRequest {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Placeholder for a request whose entity could not be found. Its null entity makes isResolved
     * return false, and -1 marks an unknown tracking version.
     */
    static final BulkAttachmentRequest UNRESOLVED = new BulkAttachmentRequest(null, null, null, ImmutableList.of(), -1);

    private final String trackingId;
    private final IndexableEntity entity;
    private final String className;
    private final List<String> keys;
    private final long trackingEntityVersion;

    private BulkAttachmentRequest(String trackingId, IndexableEntity entity, String className, List<String> keys, long trackingEntityVersion) {
        this.trackingId = trackingId;
        this.entity = entity;
        this.className = className;
        // Copying means later changes to the caller's list do not reach the request; a null list
        // or a null element makes copyOf throw NullPointerException.
        this.keys = ImmutableList.copyOf(keys);
        this.trackingEntityVersion = trackingEntityVersion;
    }

    @Override
    public String getTrackingId() {
        return trackingId;
    }

    @Override
    public boolean isResolved() {
        // Resolution depends only on the entity, so a request with a null tracking id, class name
        // or empty key list still counts as resolved.
        return null != entity;
    }

    @Override
    public void logArrival(LogHelper handlerLogHelper) {
        // The message, with its key count and the entity's key, is formatted only when debug
        // logging is on, so the entity is read only in that case.
        if (handlerLogHelper.isDebugEnabled()) {
            handlerLogHelper.debug("[Indexer][Track: '%s'] Processing bulk attachment request with %d keys for entity '%s' (class: '%s')", getTrackingId(), getKeys().size(), getIndexableEntity().getKey(), className);
        }
    }

    @Override
    public IndexableEntity getIndexableEntity() {
        return entity;
    }

    @Override
    public long getTrackingEntityVersion() {
        return trackingEntityVersion;
    }

    /**
     * Returns the same reference as getIndexableEntity.
     */
    public IndexableEntity getEntity() {
        return entity;
    }

    public String getClassName() {
        return className;
    }

    public List<String> getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BulkAttachmentRequest that = (BulkAttachmentRequest) o;
        // All five fields take part, so two requests for the same keys are unequal if their
        // tracking ids or versions differ; keys compare in order, as List.equals does.
        return trackingEntityVersion == that.trackingEntityVersion && Objects.equals(trackingId, that.trackingId) && Objects.equals(entity, that.entity) && Objects
                .equals(className, that.className) && Objects.equals(keys, that.keys);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal requests give equal hash
        // codes.
        return Objects.hash(trackingId, entity, className, keys, trackingEntityVersion);
    }

    @Override
    public String toString() {
        // The entity and the tracking version are left out of the text even though equals compares
        // them.
        return "BulkAttachmentRequest{" + "trackingId='" + trackingId + '\'' + ", className='" + className + '\'' + ", keys=" + keys + '}';
    }

    public static class Builder {
        private String trackingId;
        private IndexableEntity entity;
        private String className;
        /**
         * Defaults to an empty list so that build() works without keys; building copies whatever
         * list was given.
         */
        private List<String> keys = ImmutableList.of();
        /**
         * Stays 0 unless set, unlike the -1 that UNRESOLVED uses.
         */
        private long trackingEntityVersion;

        public Builder trackingId(String trackingId) {
            this.trackingId = trackingId;
            return this;
        }

        public Builder entity(IndexableEntity entity) {
            this.entity = entity;
            return this;
        }

        public Builder className(String className) {
            this.className = className;
            return this;
        }

        public Builder keys(List<String> keys) {
            this.keys = keys;
            return this;
        }

        public Builder trackingEntityVersion(long trackingEntityVersion) {
            this.trackingEntityVersion = trackingEntityVersion;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * produce several requests, and changing it afterwards does not affect those already
         * built.
         */
        public BulkAttachmentRequest build() {
            return new BulkAttachmentRequest(trackingId, entity, className, keys, trackingEntityVersion);
        }
    }
}
