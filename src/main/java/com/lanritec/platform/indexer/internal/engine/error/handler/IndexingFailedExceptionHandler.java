/*
 * Handles IndexingFailedException, the failure built from index responses that carries a tracking
 * id. It logs a message that points to the response payload and rethrows when allowed. It saves no
 * error category, so this handler leaves the entity's stored progress untouched.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;

import javax.inject.Inject;

public class IndexingFailedExceptionHandler extends AbstractExceptionHandler<IndexingFailedException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(IndexingFailedExceptionHandler.class);

	private static final String ERROR_MESSAGE = "The service reported a problem. Please examine the index response payload, and in case of doubts - contact the support.";

	@Inject
	public IndexingFailedExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	IndexingFailedExceptionHandler(final ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		super(errorCategorySaver, injectedHelper);
	}

	/**
	 * IndexingFailedException is a subtype of IndexingResponseException, which has its own
	 * handler; this one reports the narrower type.
	 */
	@Override
	public Class<IndexingFailedException> getExceptionType() {
		return IndexingFailedException.class;
	}

	/**
	 * Because the exception is a TrackingIdHolder, the trace tag in the log is chosen by
	 * TrackingIdHolder.selectTrackingId rather than taken straight from the context.
	 */
	@Override
	public void handle(IndexingFailedException exception, ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MESSAGE));

		// note: no error category given - only a simple error msg
		propagateIfPossible(exception, context);
	}

}
