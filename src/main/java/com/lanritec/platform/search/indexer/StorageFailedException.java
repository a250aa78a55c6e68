package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * To report problems of inability to store data in ES 
 */
public class StorageFailedException extends IndexingResponseException {
    private static final String VERSION = ModuleVersion.register("$Id: $");

    /**
     * Keeps the cause of the storage failure.
     */
    public StorageFailedException(String message, Exception exception) {
        super(message, exception);
    }

    public StorageFailedException(String message) {
        super(message);
    }
}
