package com.lanritec.platform.indexer.infrastructure.processing;

/**
 * Given a request, searches for a matching handler and transfers processing details to it.
 */
public interface QueueItemDispatcher {
    /**
     * Hands the request to the handler registered for its type.
     */
    void dispatch(ProcessingRequest request);
}
