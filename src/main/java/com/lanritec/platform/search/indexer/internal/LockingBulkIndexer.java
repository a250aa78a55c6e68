/*
 * Wraps another bulk indexer and makes each call to it synchronized on this wrapper, so threads
 * that share the wrapper take turns. A send triggered by the threshold inside addToBulkRequest
 * runs under the same lock, so no add can slip into a batch while it is being sent. The lock
 * covers only calls made through the wrapper; code that holds the delegate directly bypasses it.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import java.util.Map;

/**
 * A bulk indexer that several threads may share: every call to the indexer it wraps runs under
 * one lock, so adding a document and sending the batch never overlap.
 */
final class LockingBulkIndexer implements BulkIndexer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final BulkIndexer delegate;

    LockingBulkIndexer(BulkIndexer delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized IndexResponse addToBulkRequest(IndexContent indexContent) {
        return delegate.addToBulkRequest(indexContent);
    }

    @Override
    public synchronized IndexResponse processBulkRequest() {
        return delegate.processBulkRequest();
    }

    @Override
    public synchronized void setIndexToMappingsMetadata(Map<String, Object> indexToMappingsMetadata) {
        delegate.setIndexToMappingsMetadata(indexToMappingsMetadata);
    }

    @Override
    public synchronized void putMetadata(String key, String value) {
        delegate.putMetadata(key, value);
    }

    @Override
    public synchronized boolean isBulkRequestReadyToProcess() {
        // The answer can be out of date as soon as the lock is released, so a check followed by
        // processBulkRequest is not one atomic step.
        return delegate.isBulkRequestReadyToProcess();
    }
}
