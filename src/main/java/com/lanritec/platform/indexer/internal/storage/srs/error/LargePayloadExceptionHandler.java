/*
 * Reacts to a LargePayloadException raised when indexed instances are too big. handle formats the
 * message with the offending class name taken from the exception, logs it through the base class's
 * message builder, records the INDEXED_DATA error category and then calls propagateIfPossible.
 * Unlike the other handlers here, its message depends on the exception's content. The
 * package-private constructor lets tests inject a LogHelper.
 */
package com.lanritec.platform.indexer.internal.storage.srs.error;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.AbstractExceptionHandler;
import com.lanritec.platform.search.indexer.LargePayloadException;

import javax.inject.Inject;

/**
 * Handles {@link LargePayloadException}.
 */
public class LargePayloadExceptionHandler extends AbstractExceptionHandler<LargePayloadException> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(LargePayloadExceptionHandler.class);

    /**
     * Contains exactly one %s, filled by handle with the exception's class name; any new
     * placeholder added here needs a matching argument in the String.format call.
     */
    private static final String ERROR_MESSAGE = "The indexed instances of class '%s' are too large to be indexed. Consider excluding " +
            "this class (or individual properties, e.g. those that hold binary data) from indexing, by removing them from Relevant Records " +
            "and/or Custom Search Properties. An attempt to index very large instances (blob size: 100s of megabytes) may cause crash " +
            "of PRPC nodes and corrupt the indexing process.";

    /**
     * Creates an instance of this class.
     *
     * @param errorCategorySaver the {@link ErrorCategorySaver} instance to use.
     */
    @Inject
    public LargePayloadExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
        // The production path passes no LogHelper; tests use the second constructor to supply one.
        super(errorCategorySaver, null);
    }

    @VisibleForTesting
    LargePayloadExceptionHandler(final ErrorCategorySaver errorCategorySaver,
                                 final LogHelper injectedHelper) {
        super(errorCategorySaver, injectedHelper);
    }

    @Override
    public Class<LargePayloadException> getExceptionType() {
        return LargePayloadException.class;
    }

    @Override
    public void handle(final LargePayloadException exception, final ExceptionContext context) {
        // The class name is a format argument, not part of the pattern, so a '%' inside it cannot
        // break formatting; for example "Work-Case" yields "...instances of class 'Work-Case' are
        // too large...", and a null name is rendered as "null".
        log(LOG).error(exception, generateLogMessage(exception, context, String.format(ERROR_MESSAGE, exception.getClassName())));
        // Saving the category before propagateIfPossible keeps the record in place even if that
        // call ends handle abruptly.
        saveErrorCategory(context, ErrorCategory.INDEXED_DATA);
        propagateIfPossible(exception, context);
    }

}
