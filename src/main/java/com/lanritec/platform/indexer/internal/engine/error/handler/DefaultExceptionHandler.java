/*
 * Fallback handler that reports Exception itself as its type. It logs a generic message together
 * with the full exception and saves INTERNAL for the entity in the context. It then rethrows if
 * the context permits, wrapping checked exceptions in PRRuntimeException.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

public class DefaultExceptionHandler extends AbstractExceptionHandler<Exception> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(RuntimeExceptionHandler.class);

	private static final String ERROR_MSG = "Unhandled Indexer error occurred - please contact the support.";

	@Inject
	public DefaultExceptionHandler(ErrorCategorySaver errorCategorySaver) {
		// With no injected helper, logging goes to the static LOG.
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	DefaultExceptionHandler(ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		super(errorCategorySaver, injectedHelper);
	}

	@Override
	public Class<Exception> getExceptionType() {
		return Exception.class;
	}

	@Override
	public void handle(Exception exception, final ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

		// save error category
		saveErrorCategory(context, ErrorCategory.INTERNAL);

		// Runs after saving, so the category is stored even when this throws.
		propagateIfPossible(exception, context);
	}

}
