/*
 * Handles DatabaseIndexingException by logging it, saving an error category and rethrowing when
 * allowed. The cause decides both the message and the category. A BadClassDefinitionException
 * cause gives the class-definition message and CLASSDEF. Any other cause, or no cause at all,
 * gives the database message and DATABASE.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

public class DatabaseIndexingExceptionHandler extends AbstractExceptionHandler<DatabaseIndexingException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(DatabaseIndexingExceptionHandler.class);

	private static final String BAD_CLASSDEF_MSG = "Failed to read class definition by the indexer. This might be an indicator of a corrupted database, or incorrectly imported application (missing classes/properties). Please fix the issues and index again.";

	private static final String DB_MSG = "Failed to communicate with the database.";

	@Inject
	public DatabaseIndexingExceptionHandler(final ErrorCategorySaver errorCategorySaver) {
		// A null log helper makes log fall back to the static LOG.
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	DatabaseIndexingExceptionHandler(final ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		super(errorCategorySaver, injectedHelper);
	}

	@Override
	public Class<DatabaseIndexingException> getExceptionType() {
		return DatabaseIndexingException.class;
	}

	/**
	 * The cause, not the wrapping exception, is passed to the logger, so the logged stack trace
	 * starts at the database failure.
	 */
	@Override
	public void handle(final DatabaseIndexingException exception, final ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception.getCause(), generateLogMessage(exception, context, selectMessage(exception)));

		// save error category
		if (exception.getCause() instanceof BadClassDefinitionException) {
			saveErrorCategory(context, ErrorCategory.CLASSDEF);
		} else {
			saveErrorCategory(context, ErrorCategory.DATABASE);
		}

		// Propagation comes last, after logging and saving, so both happen even when this call
		// throws.
		propagateIfPossible(exception, context);
	}

	private String selectMessage(final DatabaseIndexingException exception) {
		if (exception.getCause() instanceof BadClassDefinitionException) {
			return BAD_CLASSDEF_MSG;
		} else {
			return DB_MSG;
		}
	}

}
