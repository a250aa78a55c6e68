/*
 * Checks the response to an incremental index request. When the response reports any failure, it
 * posts a failure event for the request's entity on the shared event bus and then throws.
 * Listeners therefore get the failure event before the caller unwinds. A response without failures
 * returns with no effect.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;
import com.lanritec.platform.indexer.internal.engine.processing.request.incremental.IncrementalIndexingFailedEvent;
import com.lanritec.platform.search.indexer.IndexResponse;

public class IncrementalIndexResponseChecker {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final EventBus eventBus;

    public IncrementalIndexResponseChecker(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void check(IndexResponse response, IndexRequest request) {
        if (response.hasAnyFailures()) {
            IncrementalIndexingFailedEvent event = createEvent(request.getIndexableEntity());
            eventBus.post(event);
            // The exception is thrown only after the post, so the failure event is posted even
            // though the caller sees an exception, and the exception carries the request's
            // tracking id.
            throw new IndexingFailedException(response, request.getTrackingId());
        }
    }

    // failures are always reported under the STORAGE category
    private static IncrementalIndexingFailedEvent createEvent(IndexableEntity entity) {
        return new IncrementalIndexingFailedEvent(entity, ImmutableSet.of(ErrorCategory.STORAGE));
    }

}
