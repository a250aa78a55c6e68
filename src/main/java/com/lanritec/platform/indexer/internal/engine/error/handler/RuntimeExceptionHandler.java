/*
 * Handles RuntimeException by logging it with a generic internal-error message, saving INTERNAL
 * for the entity in the context and rethrowing when the context allows.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

public class RuntimeExceptionHandler extends AbstractExceptionHandler<RuntimeException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(RuntimeExceptionHandler.class);

	private static final String ERROR_MSG = "Internal Indexer error occurred - please contact the support.";

	@Inject
	public RuntimeExceptionHandler(ErrorCategorySaver errorCategorySaver) {
		// A null helper leaves logging to the static LOG field.
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	RuntimeExceptionHandler(ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		super(errorCategorySaver, injectedHelper);
	}

	@Override
	public Class<RuntimeException> getExceptionType() {
		return RuntimeException.class;
	}

	@Override
	public void handle(RuntimeException exception, final ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

		// save error category
		saveErrorCategory(context, ErrorCategory.INTERNAL);

		// Since the exception is unchecked, propagation rethrows this same instance rather than
		// wrapping it in PRRuntimeException.
		propagateIfPossible(exception, context);
	}

}
