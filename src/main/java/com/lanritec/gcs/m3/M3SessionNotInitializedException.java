package com.lanritec.gcs.m3;

/**
 * Exception thrown by the {@link M3Session#getInstance()} call when no
 * active instance of {@link MemoryManagementMonitor} is found
 */
class M3SessionNotInitializedException extends RuntimeException {
    /**
     * Unchecked so getInstance() callers need no throws clause.
     */
    public M3SessionNotInitializedException(String message) {
        super(message);
    }
}
