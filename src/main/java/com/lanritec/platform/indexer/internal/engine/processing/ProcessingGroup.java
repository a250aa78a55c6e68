/*
 * Wraps one BulkIndexProvider and runs a request handler against a bulk indexer that it asks the
 * provider for on every call, tagged with the request's tracking id. ProcessingGroupFinder builds
 * one group per external storage service.
 */
package com.lanritec.platform.indexer.internal.engine.processing;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;

import java.util.Objects;

public class ProcessingGroup {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Batch size passed to every bulk indexer this group creates.
     */
    private static final int BULK_SIZE = 100;

    private final BulkIndexProvider bulkIndexProvider;

    ProcessingGroup(BulkIndexProvider bulkIndexProvider) {
        this.bulkIndexProvider = Objects.requireNonNull(bulkIndexProvider);
    }

    void runHandler(RequestHandler handler, ProcessingRequest request) throws DatabaseException {
        // Each call asks the provider for its own indexer carrying this request's tracking id. A
        // DatabaseException from the handler propagates to the dispatcher, which catches it.
        handler.handle(request, createBulkIndexer(request));
    }

    private BulkIndexer createBulkIndexer(ProcessingRequest request) {
        BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(BULK_SIZE, false);
        bulkIndexer.putMetadata("TRACKING_ID", request.getTrackingId());
        return bulkIndexer;
    }

    @Override
    public String toString() {
        return "[" + this.bulkIndexProvider.getClass().getSimpleName() + "]";
    }

    @VisibleForTesting
    BulkIndexProvider getBulkIndexProvider() {
        return bulkIndexProvider;
    }
}
