package com.lanritec.dsm.dnode.impl.cassandra;

/**
 *
 * Exception thrown when DNode cannot complete startup due to an inconsistent replica
 */
public class InconsistentReplicaDuringStartupException extends RuntimeException {

    private static final long serialVersionUID = -9100100102395451813L;

    /**
     * Unchecked, so callers on the startup path need not declare it; the message is the only
     * payload.
     */
    public InconsistentReplicaDuringStartupException(String error) {
        super(error);
    }

}
