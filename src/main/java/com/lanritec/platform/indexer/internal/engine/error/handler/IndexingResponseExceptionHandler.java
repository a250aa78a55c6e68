/*
 * Handles IndexingResponseException by logging it with a fixed message, saving STORAGE for the
 * entity in the context and rethrowing when allowed. Its subtype IndexingFailedException, which
 * carries a tracking id, has a separate handler that saves no category.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.search.indexer.IndexingResponseException;

import javax.inject.Inject;

public class IndexingResponseExceptionHandler extends AbstractExceptionHandler<IndexingResponseException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(IndexingResponseExceptionHandler.class);

	private static final String ERROR_MSG = "[Indexer] Unhandled indexing response error occurred.";

	@Inject
	IndexingResponseExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	IndexingResponseExceptionHandler(final ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		super(errorCategorySaver, injectedHelper);
	}

	@Override
	public Class<IndexingResponseException> getExceptionType() {
		return IndexingResponseException.class;
	}

	/**
	 * The trace tag comes from the exception only if it implements TrackingIdHolder; otherwise the
	 * context's tracking id is used.
	 */
	@Override
	public void handle(IndexingResponseException exception, final ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

		// save error category
		saveErrorCategory(context, ErrorCategory.STORAGE);

		// Called last, so the STORAGE category is saved before any rethrow.
		propagateIfPossible(exception, context);
	}

}
