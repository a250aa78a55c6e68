/*
 * Unchecked IndexingResponseException subtype for failures reaching the search cluster; unlike
 * AuthenticationException, its cause parameter accepts any Throwable, not just Exception.
 */
package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * To report connection problems with ES
 */
public class ConnectionFailedException extends IndexingResponseException {
    private static final String VERSION = ModuleVersion.register("$Id: $");

    public ConnectionFailedException(String message, Throwable exception) {
        super(message, exception);
    }

    public ConnectionFailedException(String message) {
        super(message);
    }
}
