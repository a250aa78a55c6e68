/*
 * Outcome of sending one message: a success flag and the exception the service reported, which
 * Publisher passes as null when there was none.
 */
package com.lanritec.fnx.stream.api;

public class SendResult {

    private final boolean successful;

    private final Throwable exception;

    public SendResult(boolean successful, Throwable exception) {
        this.successful = successful;
        this.exception = exception;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    public Throwable getException() {
        return exception;
    }

}
