/*
 * Handles a purge request by logging its arrival and then running the injected PurgeLogic on the
 * request's entity.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.search.indexer.BulkIndexer;

import javax.inject.Inject;

/**
 * Implements logic of purging the data from external storage associated with the entity
 *
 */
public class PurgeRequestHandler implements RequestHandler<PurgeRequest> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(PurgeRequestHandler.class);
    private final PurgeLogic purgeLogic;

    @Inject
    public PurgeRequestHandler(PurgeLogic purgeLogic) {
        this.purgeLogic = purgeLogic;
    }

    @Override
    public Class<PurgeRequest> getRequestType() {
        return PurgeRequest.class;
    }

    @Override
    public void handle(PurgeRequest request, BulkIndexer bulkIndexer) {
        // Logging comes first so the arrival is recorded even if the purge throws.
        request.logArrival(oLog);
        // The purger is chosen inside PurgeLogic by the entity's storage type; this handler makes
        // no selection of its own.
        this.purgeLogic.execute(request.getIndexableEntity());
    }
}
