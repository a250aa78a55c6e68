package com.lanritec.platform.indexer.infrastructure.processing;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * Unit of work supplied to the engine.
 */
public interface ProcessingRequest {

    /**
     * Every request should have a unique (meaningful) identifier which can be used to
     * correlate across components' logs.
     * 
     * @return correlation id
     */
    String getTrackingId();

    /**
     * Tells whether the request has already been resolved.
     */
    boolean isResolved();

    /**
     * This method is called when processing of the request begins.
     *
     * @param logger Logger to use.
     */
    void logArrival(LogHelper logger);

    /**
     * Returns which external storage service the request has been configured to use.
     *
     * @return The storage service to use.
     */
    ExternalStorageService getExternalStorageType();

    /**
     * Provides the context information to attach to an exception thrown
     * while handling this request.
     *
     * @return The information to use in an exception thrown while handling this request.
     */
    default ExceptionContext toExceptionContext() {
        // By default an exception raised while handling the request is propagated; requests can
        // override this to change the context.
        return ExceptionContext.withPropagation();
    }

    /**
     * Stringification for use in logs.
     * @return The formatted message.
     */
    String describe();


}
