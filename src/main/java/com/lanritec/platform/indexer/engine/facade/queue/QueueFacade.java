package com.lanritec.platform.indexer.engine.facade.queue;

import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;

/**
 * Accepts processing requests for queued handling.
 */
public interface QueueFacade {
    /**
     * Implementations receive one request per call; the interface itself makes no promise about
     * ordering or about when processing happens.
     */
    void enqueue(final ProcessingRequest processingRequest);
}
