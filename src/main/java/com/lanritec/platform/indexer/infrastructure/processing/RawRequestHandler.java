package com.lanritec.platform.indexer.infrastructure.processing;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Handles raw queued requests.
 */
public interface RawRequestHandler {

    /**
     * Handles a TKA unit of work.
     *
     * @param rawRequest TKA unit of work.
     */
    void handle(ClipboardPage rawRequest);
}
