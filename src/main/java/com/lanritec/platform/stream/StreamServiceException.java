/*
 * Unchecked exception carrying a message, optionally wrapping the underlying cause; callers need
 * not declare it.
 */
package com.lanritec.platform.stream;

public class StreamServiceException extends RuntimeException {
    private static final String VERSION = "$Id$";

    public StreamServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so its stack trace prints with this one.
     */
    public StreamServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
