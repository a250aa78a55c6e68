/*
 * Combines the statuses of one category's entities into category-level values. Each value is
 * computed on every call from an immutable copy of the entity map. Counts and sizes are summed,
 * times take the extreme value, and the category itself reports no progress.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.CategoryStatusInfo;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.priv.biindexing.IndexingResultType;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusInfo;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusType;
import com.lanritec.platform.indexer.engine.model.CategoryType;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Status of an SRS category, summed up from the status of its entities: the category is in
 * progress while any entity is (else pending, new, cancelled, finished in that order), failed when
 * any entity failed, takes the storage of all its entities, the latest index time and the longest
 * remaining time. A category has no progress of its own.
 */
public class SRSCategoryStatusInfo implements CategoryStatusInfo {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Order of precedence for the status: the first status that any entity holds wins.
     */
    private static final IndexingStatusType[] STATUS_PRECEDENCE = {
            IndexingStatusType.IN_PROGRESS, IndexingStatusType.PENDING, IndexingStatusType.NEW,
            IndexingStatusType.CANCELLED, IndexingStatusType.FINISHED};

    private final CategoryType category;
    private final Map<String, IndexingStatusInfo> entityStatus;

    public SRSCategoryStatusInfo(CategoryType category, Map<String, IndexingStatusInfo> entityStatus) {
        this.category = Objects.requireNonNull(category);
        // Copied into an immutable map, so later changes to the caller's map are not seen; Guava
        // rejects null keys or values here.
        this.entityStatus = ImmutableMap.copyOf(entityStatus);
    }

    @Override
    public Map<String, IndexingStatusInfo> getEntityStatus() {
        return entityStatus;
    }

    @Override
    public String getName() {
        return category.getName();
    }

    @Override
    public String getLabel() {
        return category.getName();
    }

    /**
     * A category without entities counts as finished.
     */
    @Override
    public IndexingStatusType getStatus() {
        // For entities FINISHED, PENDING and NEW, the loop finds no IN_PROGRESS, then finds
        // PENDING and returns it. A status outside this list never wins, and if every entity holds
        // such a status the fallback below applies.
        for (IndexingStatusType status : STATUS_PRECEDENCE) {
            if (entityStatus.values().stream().anyMatch(info -> status == info.getStatus())) {
                return status;
            }
        }
        return IndexingStatusType.FINISHED;
    }

    @Override
    public IndexingResultType getResult() {
        // One failed entity fails the category; anything else, including an empty map, gives OK.
        return entityStatus.values().stream().anyMatch(info -> IndexingResultType.FAILED == info.getResult())
                ? IndexingResultType.FAILED : IndexingResultType.OK;
    }

    @Override
    public IndexingProgress getIndexingProgress() {
        return null;
    }

    @Override
    public long getStorageRecords() {
        // Sum of the entities' record counts, 0 for a category without entities.
        return entityStatus.values().stream().mapToLong(IndexingStatusInfo::getStorageRecords).sum();
    }

    @Override
    public float getStorageSize() {
        float size = 0;
        for (IndexingStatusInfo info : entityStatus.values()) {
            size += info.getStorageSize();
        }
        return size;
    }

    @Override
    public Date getLastIndexTime() {
        // Entities without an index time are ignored; null when no entity has one.
        return entityStatus.values().stream().map(IndexingStatusInfo::getLastIndexTime).filter(Objects::nonNull)
                .max(Date::compareTo).orElse(null);
    }

    @Override
    public long getRemainingTime() {
        // Longest remaining time across the entities, 0 when there are none.
        return entityStatus.values().stream().mapToLong(IndexingStatusInfo::getRemainingTime).max().orElse(0);
    }
}
