/*
 * Handles an HTTP error response from the BI indexing endpoint. handle logs it with a message
 * chosen from the response, saves an error category for the context, and then passes the exception
 * to propagateIfPossible, in that order. An authentication problem gets the AUTHENTICATION
 * category and a credentials message. Every other response is filed as CONNECTION: a 404 gets a
 * configuration hint, and any other status gets a message that carries the status code.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIResponseException;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

/**
 * Exception handler for {@link PegaBIResponseException}
 */
public class PegaBIResponseExceptionHandler extends AbstractExceptionHandler<PegaBIResponseException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(PegaBIResponseExceptionHandler.class);
    private static final String AUTH_PROBLEM_MSG
            = "Failed to authenticate in in Pega BI. Check the credentials and try again.";
    private static final String NOT_FOUND_MSG
            = "Pega BI indexing endpoint returned 404. Check if the connection configuration is "
                + "valid and try again.";
    private static final String INVALID_HTTP_RESP_MSG
            = "Pega BI indexing endpoint responded with an error: {0, number, integer}";

    @Inject
    PegaBIResponseExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    PegaBIResponseExceptionHandler(final ErrorCategorySaver errorCategorySaver,
                                   final LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<PegaBIResponseException> getExceptionType() {
        return PegaBIResponseException.class;
    }

    @Override
    public void handle(final PegaBIResponseException exception,
                       final ExceptionContext context) {
        log(LOG).error(exception, generateLogMessage(exception, context,
                selectMessage(exception)));
        saveErrorCategory(context, getErrorCategory(exception));
        propagateIfPossible(exception, context);
    }

    /**
     * Only the authentication flag decides the category, so a 404 or any other status without that
     * flag counts as CONNECTION.
     */
    private ErrorCategory getErrorCategory(final PegaBIResponseException exception) {
        if (exception.isAuthenticationProblem()) {
            return ErrorCategory.AUTHENTICATION;
        }
        return ErrorCategory.CONNECTION;
    }

    /**
     * The authentication check runs first, so a response flagged as an authentication problem gets
     * the credentials message even when its status is 404.
     */
    private String selectMessage(final PegaBIResponseException exception) {
        if (exception.isAuthenticationProblem()) {
            return AUTH_PROBLEM_MSG;
        }
        // NOT_FOUND is the JAX-RS constant for HTTP 404.
        if (exception.getHttpStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
            return NOT_FOUND_MSG;
        }
        // The pattern formats the status as an integer; for example, status 503 yields a message
        // ending in "responded with an error: 503".
        return MessageFormat.format(INVALID_HTTP_RESP_MSG, exception.getHttpStatus());
    }
}
