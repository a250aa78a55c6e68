package com.lanritec.platform.indexer.infrastructure.error;

/**
 * A pluggable exception handler that handles the consumptions of exception
 * @param <E> the type of handled exception
 */
public interface ExceptionConsumer<E extends Throwable>{
    /**
     * Version marker; each consumer declares the exception type it handles through
     * getExceptionType.
     */
    String VERSION = "$Id:$";

    /**
     * @return the type of handled exception
     */
    Class<E> getExceptionType();

    /**
     * Handles an exception and its context using a best effort strategy
     *
     * @param exception the exception to handle - must never be null
     * @param context the context of this exception
     */
    void handle(final E exception, final ExceptionContext context);
}
