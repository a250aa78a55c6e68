/*
 * Base unchecked exception for indexing problems; the authentication, connection and storage
 * failure types extend it, so one catch covers them all.
 */
package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * To report indexing problems
 */
public class IndexingResponseException extends RuntimeException {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public IndexingResponseException(String message, Throwable exception) {
        super(message, exception);
    }

    public IndexingResponseException(String message) {
        super(message);
    }
}
