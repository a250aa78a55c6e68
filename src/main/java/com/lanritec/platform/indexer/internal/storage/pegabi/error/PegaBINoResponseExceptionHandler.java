/*
 * Handles an exception raised when the BI indexing endpoint gives no response. handle logs it at
 * error level with a fixed connectivity message built by the base class's generateLogMessage. It
 * then saves the CONNECTION error category for the context and passes the exception to
 * propagateIfPossible. The injected constructor passes null as the log helper, while the test
 * constructor lets a LogHelper be supplied to the base class.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBINoResponseException;

import javax.inject.Inject;

/**
 * Exception handler for {@link PegaBINoResponseException}
 */
public class PegaBINoResponseExceptionHandler extends AbstractExceptionHandler<PegaBINoResponseException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(PegaBINoResponseExceptionHandler.class);
    private static final String NO_RESP_MSG
            = "Pega BI indexing endpoint is unreachable. Check the network connectivity and try again.";

    @Inject
    PegaBINoResponseExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    PegaBINoResponseExceptionHandler(final ErrorCategorySaver errorCategorySaver,
                                     final LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<PegaBINoResponseException> getExceptionType() {
        return PegaBINoResponseException.class;
    }

    @Override
    public void handle(final PegaBINoResponseException exception,
                       final ExceptionContext context) {
        // Propagation comes last, so if it throws, the log entry and the saved category are
        // already in place.
        log(LOG).error(exception, generateLogMessage(exception, context, NO_RESP_MSG));
        saveErrorCategory(context, ErrorCategory.CONNECTION);
        propagateIfPossible(exception, context);
    }
}
