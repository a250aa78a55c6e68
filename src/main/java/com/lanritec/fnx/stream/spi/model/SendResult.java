package com.lanritec.fnx.stream.spi.model;

/**
 * The model of a result that is returned after sending messages to the stream provider.
 * It contains a boolean value indicating if the message was successfully sent and an
 * exception object if an error occurred in the publisher while sending the message.
 */
public final class SendResult {

    /**
     * When successful is true, exception is always null, because succeed is the only path that
     * sets it.
     */
    private final boolean successful;
    private final Throwable exception;

    /**
     * Creates a SendResult instance.
     *
     * @param successful - Whether the send operation succeeded
     * @param exception  - The exception that caused the failure, or null
     */
    private SendResult(boolean successful, Throwable exception) {
        this.successful = successful;
        this.exception = exception;
    }

    /**
     * Returns a new SendResult representing a successful message send operation.
     *
     * @return - A successful SendResult instance
     */
    public static SendResult succeed() {
        return new SendResult(true, null);
    }

    /**
     * Returns a new SendResult representing a failed message send operation,
     * containing the specified exception.
     *
     * @param exception The exception that caused the failure
     * @return - A failed SendResult instance
     */
    public static SendResult failed(Throwable exception) {
        // The exception is not checked, so a failed result may still carry a null exception.
        return new SendResult(false, exception);
    }

    /**
     * Gets a boolean value indicating if the message send operation
     * was successful.
     *
     * @return true if successful; false otherwise.
     */
    public boolean wasSuccessful() {
        return successful;
    }

    /**
     * Gets an exception yielded from the message send operation.
     *
     * @return the exception if unsuccessful; null if successful.
     */
    public Throwable getException() {
        return exception;
    }
}
