/*
 * Unchecked exception for a session that cannot be obtained; it keeps the message and the
 * underlying cause the thrower passes in.
 */
package com.lanritec.dsm.dnode.api.dds.service;

/**
 * No Cassandra session could be had: the decision data store is not running or cannot be reached.
 */
public class SessionNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SessionNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
