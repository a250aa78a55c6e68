/*
 * Exception type for failures in the indexer infrastructure; it extends IndexerException, so
 * handlers catching that type also catch these, and both constructors hand their arguments
 * directly to the superclass.
 */
package com.lanritec.platform.indexer.infrastructure.error.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;

/**
 * Exceptions from the indexer infrastructure
 */
@SuppressWarnings("java:S110") // Allow a deep inheritance tree
public class IndexerInfrastructureException extends IndexerException {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public IndexerInfrastructureException(String aMessage) {
        super(aMessage);
    }

    public IndexerInfrastructureException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
