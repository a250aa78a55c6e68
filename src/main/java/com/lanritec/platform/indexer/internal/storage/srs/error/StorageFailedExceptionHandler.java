/*
 * Reacts to a StorageFailedException raised during indexing. handle logs it with a
 * base-class-built message that wraps a fixed text, then records the STORAGE error category for
 * the context, and finally calls propagateIfPossible. The public constructor is the one used for
 * injection and passes no LogHelper. The package-private constructor lets tests inject one.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.StorageFailedException;

import javax.inject.Inject;

/**
 * Handles {@link StorageFailedException}.
 */
public class StorageFailedExceptionHandler extends AbstractExceptionHandler<StorageFailedException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(StorageFailedExceptionHandler.class);

    /**
     * Fixed text with no placeholders, passed unchanged to generateLogMessage.
     */
    private static final String ERROR_MESSAGE = "The service crashed while attempting to index instances. Please contact the support.";

    /**
     * Creates an instance of this class.
     *
     * @param errorCategorySaver the {@link ErrorCategorySaver} instance to use.
     */
    @Inject
    public StorageFailedExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
        // Passes null for the LogHelper; only tests supply one through the other constructor.
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    StorageFailedExceptionHandler(final ErrorCategorySaver errorCategorySaver,
                                  final LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<StorageFailedException> getExceptionType() {
        return StorageFailedException.class;
    }

    @Override
    public void handle(final StorageFailedException exception, final ExceptionContext context) {
        // Log, then save the category, then propagate: the first two steps must stay ahead of
        // propagateIfPossible so they are not skipped.
        log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MESSAGE));
        saveErrorCategory(context, ErrorCategory.STORAGE);
        propagateIfPossible(exception, context);
    }

}
