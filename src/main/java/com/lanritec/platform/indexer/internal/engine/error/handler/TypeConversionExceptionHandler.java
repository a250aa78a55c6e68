/*
 * Handles TypeConversionException by logging a message that names the failing pzInsKey and
 * property, and by saving INTERNAL for the entity in the context. The exception is not rethrown,
 * so handle ends normally regardless of the propagation setting.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.TypeConversionException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

public class TypeConversionExceptionHandler extends AbstractExceptionHandler<TypeConversionException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(TypeConversionExceptionHandler.class);

	private static final String ERROR_MSG = "Type conversion failed. pzInsKey: '%s', property: '%s'";

	@Inject
	public TypeConversionExceptionHandler(ErrorCategorySaver errorCategorySaver) {
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	TypeConversionExceptionHandler(ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		// Test constructor; the given helper is used instead of LOG.
		super(errorCategorySaver, injectedHelper);
	}

	@Override
	public Class<TypeConversionException> getExceptionType() {
		return TypeConversionException.class;

	}

	/**
	 * Example: key "K-1" and property "amount" give "Type conversion failed. pzInsKey: 'K-1',
	 * property: 'amount'", and String.format prints a null value as "null".
	 */
	@Override
	public void handle(TypeConversionException exception, final ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception, generateLogMessage(exception, context,
				String.format(ERROR_MSG, exception.getPzInsKey(), exception.getProperty())));

		// save error category
		saveErrorCategory(context, ErrorCategory.INTERNAL);
	}

}
