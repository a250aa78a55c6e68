package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

/**
 * The health check of an index
 * 
 */
public class SearchIndexHealth {

    /** Module version. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Never blank; the constructor checks this.
     */
    private final String indexName;

    /**
     * Never null; the constructor checks this.
     */
    private final SearchIndexStatus.IndexHealth health;

    private final boolean isIndexingInProgress;

    private final boolean isIndexEnabled;

    /**
     * Create a health object corresponding to the status/state of the supplied indexName.
     * 
     * @param indexName the label of the index
     * @param health the state of the index
     * @param isIndexingInProgress whether indexing is in progress for the index
     * @param isIndexEnabled whether indexing is enabled for the index
     */
    public SearchIndexHealth(final String indexName,
                             final SearchIndexStatus.IndexHealth health,
                             final boolean isIndexingInProgress,
                             final boolean isIndexEnabled) {
        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // an empty or whitespace-only name, so a blank index name is rejected at construction.
        this.indexName = Validate.notBlank(indexName);
        // A null health fails here with NullPointerException instead of later in getHealth
        // callers.
        this.health = Objects.requireNonNull(health);
        this.isIndexingInProgress = isIndexingInProgress;
        this.isIndexEnabled = isIndexEnabled;
    }

    /**
     * get the index name
     *
     * @return the index name
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * get the health of the index
     *
     * @return the health of the index
     */
    public SearchIndexStatus.IndexHealth getHealth() {
        return health;
    }

    /**
     * is indexing in progress
     *
     * @return {@code true} if indexing is in progress, {@code false} otherwise
     */
    public boolean isIndexingInProgress() {
        return isIndexingInProgress;
    }

    /**
     * is indexing enabled
     *
     * @return {@code true} if indexing is enabled, {@code false} otherwise
     */
    public boolean isIndexEnabled() {
        return isIndexEnabled;
    }
}
