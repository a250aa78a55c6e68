package com.lanritec.platform.indexer.infrastructure.error;

/**
 * Represents a decorator of a {@link ExceptionConsumer}, used for processing task executions
 */
public interface ExceptionMiddleware {

    /**
     * @return the priority of this middleware integer value
     */
    int getPriority();


    /**
     * Executes the decorated code. If the processing is not successful, executes the consumer of exceptions.
     *
     * @param exception the exception to handle
     * @param exceptionContext the context of the exception
     * @param exceptionHandler the exception consumer used for intercepting exceptions
     * @param taskExecutor the code to be executed
     *
     * @param <E> the type of the exception
     */
    <E extends Exception> void process(final E exception, final ExceptionContext exceptionContext, final ExceptionConsumer<E> exceptionHandler, final Runnable taskExecutor);
}
