/*
 * Handles FailedPurgeException by logging it under a message about a failed purge in external
 * storage. It records STORAGE for the entity in the context and rethrows when the context allows.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.FailedPurgeException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

public class FailedPurgeExceptionHandler extends AbstractExceptionHandler<FailedPurgeException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(FailedPurgeExceptionHandler.class);

	private static final String ERROR_MSG = "External storage reported an error while attempting to purge previously indexed data";

	@Inject
	FailedPurgeExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	FailedPurgeExceptionHandler(final ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		super(errorCategorySaver, injectedHelper);
	}

	@Override
	public Class<FailedPurgeException> getExceptionType() {
		return FailedPurgeException.class;
	}

	@Override
	public void handle(FailedPurgeException exception, final ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

		// save error category
		saveErrorCategory(context, ErrorCategory.STORAGE);

		// The exception is rethrown as is if unchecked and wrapped otherwise, and only when the
		// context permits propagation.
		propagateIfPossible(exception, context);
	}

}
