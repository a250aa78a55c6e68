/*
 * Shared state for bulk indexers: the search provider, a batch threshold validated as positive, a
 * locking flag and per-instance metadata. Subclasses report their buffered count through
 * getCurrentBulkSize, which drives the readiness check.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides basic methods for ES bulk indexers implementations
 * After processing bulk contents it returns the bulk response containing the succeeded and failed count.
 */
public abstract class AbstractESBulkIndexer implements BulkIndexer {

    
    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected SearchProvider searchProvider;

    protected Map<String, Object> indexMetadataMap;

    /**
     * Final and created in the constructor, so putMetadata never hits null; a repeated key
     * replaces the earlier value.
     */
    protected final Map<String, String> metadata;

    protected int maxThreshold = 1;

    protected boolean initialized = false;

    protected boolean useLocking = false;

    public AbstractESBulkIndexer(SearchProvider aSearchProvider, int maxThreshold, boolean useLocking) {
        if (maxThreshold <= 0) {
            throw new IllegalArgumentException("Batch size can't be 0 or less than 0");
        }
        this.maxThreshold = maxThreshold;
        searchProvider = aSearchProvider;
        this.useLocking = useLocking;
        this.metadata = new HashMap<>();
    }

	@Override
	public void setIndexToMappingsMetadata(Map<String,Object> indexToMappingsMetadata) {
		this.indexMetadataMap = indexToMappingsMetadata;
	}

    @Override
    public void putMetadata(String key, String value) {
        metadata.put(key, value);
    }

    @Override
    public boolean isBulkRequestReadyToProcess() {
		// Ready one item early: with maxThreshold 100 this is true at 99 buffered items, and with
		// maxThreshold 1 it is true even when nothing is buffered.
		return (this.getCurrentBulkSize() >= (this.maxThreshold-1));
	}

    abstract int getCurrentBulkSize();
}
