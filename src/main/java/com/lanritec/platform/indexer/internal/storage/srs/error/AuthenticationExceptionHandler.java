/*
 * Reacts to an AuthenticationException raised during indexing. handle logs the exception with a
 * message that the base class builds from the exception, the context and a fixed hint about the
 * token. It then records the AUTHENTICATION error category for the context and finally hands the
 * exception to propagateIfPossible. getExceptionType reports the exception class this handler
 * accepts. The package-private constructor exists so tests can pass in their own LogHelper instead
 * of none.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.AuthenticationException;

import javax.inject.Inject;

/**
 * Handles {@link AuthenticationException}.
 */
public class AuthenticationExceptionHandler extends AbstractExceptionHandler<AuthenticationException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(AuthenticationExceptionHandler.class);

    /**
     * The fixed hint passed to generateLogMessage; it has no placeholders, so it is used as is,
     * unlike the formatted message in the large-payload handler.
     */
    private static final String ERROR_MESSAGE = "Authentication to the service failed. Please check whether Pega Platform obtained a " +
            "valid JWT token from Service Authenticator.";

    /**
     * Creates an instance of this class.
     *
     * @param errorCategorySaver the {@link ErrorCategorySaver} instance to use.
     */
    @Inject
    public AuthenticationExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
        // Passes null where the test constructor passes an injected LogHelper, so production
        // instances are built without an injected helper and log through whatever log(LOG) returns
        // for the static logger.
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    AuthenticationExceptionHandler(final ErrorCategorySaver errorCategorySaver,
                                   final LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<AuthenticationException> getExceptionType() {
        return AuthenticationException.class;
    }

    @Override
    public void handle(final AuthenticationException exception, final ExceptionContext context) {
        // The log entry and the saved category come first, so both are in place before
        // propagateIfPossible runs, whatever that call does with the exception.
        log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MESSAGE));
        saveErrorCategory(context, ErrorCategory.AUTHENTICATION);
        propagateIfPossible(exception, context);
    }

}
