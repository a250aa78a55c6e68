/*
 * Immutable status of one entity, assembled through the nested builder and mostly delegating.
 * Name, class and category come from the entity, status, result and progress from the
 * EntityStatusInfo, and storage figures from the optional StorageUsage. The builder starts from
 * the entity alone, so the label defaults to the entity name, remaining time to 0 and storage
 * usage to none. A status must be set before the status getters are called, since they dereference
 * it.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.EntityStatusInfo;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.priv.biindexing.IndexingResultType;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusInfo;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusType;
import com.lanritec.belvarex.priv.biindexing.StorageUsage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Date;

/**
 * Indexing status of one SRS entity: its indexing progress and the documents and space it takes
 * in the search storage (none when the storage has no statistics for it).
 */
public class SRSIndexingStatusInfo implements IndexingStatusInfo {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexableEntity entity;
    private final String label;
    private final EntityStatusInfo status;
    private final StorageUsage storageUsage;
    private final long remainingTime;

    /**
     * Copies the builder's current values, so changing the builder afterwards does not affect an
     * instance already built.
     */
    private SRSIndexingStatusInfo(Builder builder) {
        this.entity = builder.entity;
        this.label = builder.label;
        this.status = builder.status;
        this.storageUsage = builder.storageUsage;
        this.remainingTime = builder.remainingTime;
    }

    /**
     * Each call returns a new builder bound to the given entity, which must not be null because
     * its name is read immediately.
     */
    public static Builder builder(IndexableEntity entity) {
        return new Builder(entity);
    }

    @Override
    public String getName() {
        return entity.getEntityName();
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDbClassName() {
        return entity.getDbClassName();
    }

    @Override
    public String getCategory() {
        return entity.getCategoryType().getName();
    }

    @Override
    public IndexingStatusType getStatus() {
        return status.getStatus();
    }

    @Override
    public IndexingResultType getResult() {
        return status.getResult();
    }

    @Override
    public IndexingProgress getIndexingProgress() {
        return status.getProgress();
    }

    @Override
    public long getStorageRecords() {
        // Gives 0 documents and 0 size when no storage usage was supplied.
        return null == storageUsage ? 0 : storageUsage.getDocCount();
    }

    @Override
    public float getStorageSize() {
        return null == storageUsage ? 0 : storageUsage.getSize();
    }

    /**
     * The time the progress of the last indexing run was recorded; null when the entity was never
     * indexed.
     */
    @Override
    public Date getLastIndexTime() {
        final IndexingProgress progress = status.getProgress();
        // The progress's current time is read as epoch milliseconds, as new Date(long) expects;
        // for example, 0 gives the epoch itself.
        return null == progress ? null : new Date(progress.getCurrentTime());
    }

    @Override
    public long getRemainingTime() {
        return remainingTime;
    }

    public static class Builder {
        private final IndexableEntity entity;
        private String label;
        private EntityStatusInfo status;
        private StorageUsage storageUsage;
        private long remainingTime;

        private Builder(IndexableEntity entity) {
            this.entity = entity;
            this.label = entity.getEntityName();
        }

        /**
         * Setters may be called in any order and repeated; the last value wins.
         */
        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder status(EntityStatusInfo status) {
            this.status = status;
            return this;
        }

        public Builder storageUsage(StorageUsage storageUsage) {
            this.storageUsage = storageUsage;
            return this;
        }

        /**
         * An unset remaining time stays 0, which counts as nothing left when a category takes the
         * longest.
         */
        public Builder remainingTime(long remainingTime) {
            this.remainingTime = remainingTime;
            return this;
        }

        public SRSIndexingStatusInfo build() {
            return new SRSIndexingStatusInfo(this);
        }
    }
}
