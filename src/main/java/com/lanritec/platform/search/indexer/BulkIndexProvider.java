package com.lanritec.platform.search.indexer;

/**
 * Provides an instance of bulk indexer ES implementation
 */
public interface BulkIndexProvider {
    /**
     * size is the batch threshold passed to the bulk indexer; useLocking is forwarded to it
     * unchanged.
     */
    BulkIndexer createInstance(int size, boolean useLocking);
}
