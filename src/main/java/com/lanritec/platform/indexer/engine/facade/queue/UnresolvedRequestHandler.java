package com.lanritec.platform.indexer.engine.facade.queue;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

/**
 * Handles clipboard pages for requests that could not be resolved.
 *
 * @param <R> type of the handled index request
 */
public interface UnresolvedRequestHandler<R extends IndexRequest> {

    /**
     * Lets callers choose the handler that matches a request's runtime class, since the generic
     * type is erased at runtime.
     */
    Class<R> getRequestType();

    /**
     * Receives the raw clipboard page rather than a typed request, because the request could not
     * be resolved.
     */
    void handle(ClipboardPage clipboardPage);
}
