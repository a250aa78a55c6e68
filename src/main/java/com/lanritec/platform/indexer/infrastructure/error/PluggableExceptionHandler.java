package com.lanritec.platform.indexer.infrastructure.error;

/**
 * Basic interface for handling exceptions based on the context
 */
public interface PluggableExceptionHandler {

    /**
     * Handles exceptions based on the selected context
     *
     * @param exception the exception to handle
     * @param context the exception context
     */
    void handle(final Exception exception, final ExceptionContext context);
}
