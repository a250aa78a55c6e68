/*
 * Unchecked exception for authentication or authorization failures during indexing; it is caught
 * wherever its base type IndexingResponseException is handled.
 */
package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * To report issues with user authorization
 */
public class AuthenticationException extends IndexingResponseException {
    private static final String VERSION = ModuleVersion.register("$Id: $");

    public AuthenticationException(String message, Exception exception) {
        super(message, exception);
    }

    public AuthenticationException(String message) {
        super(message);
    }
}
