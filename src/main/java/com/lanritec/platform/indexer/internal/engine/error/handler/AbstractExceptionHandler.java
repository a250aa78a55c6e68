/*
 * Shared base for the indexer's exception handlers, giving each subclass three steps: build a
 * tagged log message, save an error category for the entity in the context, and rethrow when the
 * context allows it. Subclasses call these from handle in that order, so the log entry and the
 * saved category exist before any rethrow. A log helper given at construction overrides the
 * subclass's static default, which lets tests capture the output.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.base.Throwables;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionConsumer;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.search.TrackingIdHolder;

import java.util.Objects;
import java.util.Optional;

public abstract class AbstractExceptionHandler<E extends Exception> implements ExceptionConsumer<E> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ErrorCategorySaver errorCategorySaver;

	private final LogHelper injectedLogHelper;

	protected AbstractExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedLogHelper) {
		// The saver is mandatory, and a null one fails here with NullPointerException; the log
		// helper may be null.
		this.errorCategorySaver = Objects.requireNonNull(errorCategorySaver);
		this.injectedLogHelper = injectedLogHelper;
	}

	protected final void saveErrorCategory(final ExceptionContext context, final ErrorCategory errorCategory) {
		// Nothing is saved when the context holds no IndexableEntity.
		context.getContextInformation(IndexableEntity.class)
				.ifPresent(entity -> errorCategorySaver.save(errorCategory, entity));
	}

	protected final String generateLogMessage(final Exception exception, final ExceptionContext context, final String logMsg) {
		// Example: trace "abc", entity key "K1" and message "Failed." give "[Indexer][Trace:
		// 'abc'][Indexable: 'K1'] Failed.", and an absent value drops its tag.
		StringBuilder builder = new StringBuilder("[Indexer]");

		// tracking id selection
		if (exception instanceof TrackingIdHolder) {
			// The choice between the exception's own tracking id and the context's is delegated to
			// TrackingIdHolder.selectTrackingId.
			addTag(builder, "Trace", TrackingIdHolder.selectTrackingId((TrackingIdHolder) exception, context));
		} else {
			addTag(builder, "Trace", context.getTrackingId());
		}
		// indexable selection
		addTag(builder, "Indexable", context.getContextInformation(IndexableEntity.class)
				.map(IndexableEntity::getKey));

		builder.append(" ").append(logMsg);
		return builder.toString();
	}

	protected final void propagateIfPossible(final Exception exception, final ExceptionContext context) {
		if (context.isPropagationAllowed()) {
			// Unchecked exceptions are rethrown unchanged and checked ones are wrapped with their
			// message. When propagation is not allowed, the method returns normally.
			Throwables.throwIfUnchecked(exception);
			throw new PRRuntimeException("Indexing failed due to the following error: '" + exception.getMessage() + "'.", exception);
		}
	}

	protected final LogHelper log(final LogHelper defaultLogHelper) {
		if (null != injectedLogHelper) {
			return injectedLogHelper;
		}
		return defaultLogHelper;
	}


	private void addTag(final StringBuilder sink, final String name, final Optional<String> value) {
		value.ifPresent((extracted) -> sink.append("[").append(name).append(": '").append(extracted).append("']"));
	}

}
