/*
 * Reacts to a ConnectionFailedException raised during indexing. handle first logs the exception
 * with a message that the base class assembles from the exception, its context and a fixed hint
 * about network connectivity. It then records the CONNECTION error category for the context and
 * passes the exception to propagateIfPossible. The injected constructor supplies no LogHelper. The
 * package-private one lets tests provide one.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.ConnectionFailedException;

import javax.inject.Inject;

/**
 * Handles {@link ConnectionFailedException}.
 */
public class ConnectionFailedExceptionHandler extends AbstractExceptionHandler<ConnectionFailedException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(ConnectionFailedExceptionHandler.class);

    /**
     * The hint asks the reader to examine the exception message, which is why handle passes the
     * exception itself to error() along with this text.
     */
    private static final String ERROR_MESSAGE =
            "Unable to connect to the service. Please examine the exception message, and check the network connectivity to the service.";

    /**
     * Creates an instance of this class.
     *
     * @param errorCategorySaver the {@link ErrorCategorySaver} instance to use.
     */
    @Inject
    public ConnectionFailedExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
        // Supplies null for the LogHelper; only the test constructor provides one, so the base
        // class must accept a missing helper.
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    ConnectionFailedExceptionHandler(final ErrorCategorySaver errorCategorySaver,
                                     final LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<ConnectionFailedException> getExceptionType() {
        return ConnectionFailedException.class;
    }

    @Override
    public void handle(final ConnectionFailedException exception, final ExceptionContext context) {
        // Logging and saving the category precede propagateIfPossible, so both happen before
        // control can leave through that call.
        log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MESSAGE));
        saveErrorCategory(context, ErrorCategory.CONNECTION);
        propagateIfPossible(exception, context);
    }

}
