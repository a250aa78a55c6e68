/*
 * Handles QueueException by logging it with a message about queue processing and saving QUEUE for
 * the entity in the context. No propagation step follows, so handle returns normally whatever the
 * context's propagation setting.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.QueueException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

public class QueueExceptionHandler extends AbstractExceptionHandler<QueueException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper LOG = new LogHelper(RuntimeExceptionHandler.class);

	private static final String ERROR_MSG = "Queue Processor error detected by the Indexer module. The indexing might not work, until the issue is fixed.";

	@Inject
	public QueueExceptionHandler(ErrorCategorySaver errorCategorySaver) {
		// A null helper leaves logging to the static LOG field.
		super(errorCategorySaver, null);
	}

	@VisibleForTesting
	QueueExceptionHandler(ErrorCategorySaver errorCategorySaver, final LogHelper injectedHelper) {
		super(errorCategorySaver, injectedHelper);
	}

	@Override
	public Class<QueueException> getExceptionType() {
		return QueueException.class;
	}

	/**
	 * Saving can still throw, because ErrorCategorySaver turns a database failure into
	 * PRRuntimeException, which then leaves this method.
	 */
	@Override
	public void handle(QueueException exception, final ExceptionContext context) {
		// prepare and log the message
		log(LOG).error(exception, generateLogMessage(exception, context, ERROR_MSG));

		// save error category
		saveErrorCategory(context, ErrorCategory.QUEUE);
	}

}
