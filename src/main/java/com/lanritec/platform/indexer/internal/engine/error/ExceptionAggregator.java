/*
 * Collects throwables during a run and later rethrows them as one failure. Callers add exceptions
 * as they occur and then call propagateIfAny or propagateFirstIfAny. Neither method clears the
 * list, so captured exceptions stay for later calls. The function given to the constructor builds
 * the packed exception of type E from a message.
 */
package com.lanritec.platform.indexer.internal.engine.error;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

public class ExceptionAggregator<E extends IndexerException> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String CAPTURED_EXCEPTION_MESSAGE = " Number of captured exceptions: ";

	private List<Throwable> exceptionList = new LinkedList<>();

	private Function<String, E> exceptionSupplier;

	public ExceptionAggregator(Function<String, E> exceptionSupplier) {
		this.exceptionSupplier = exceptionSupplier;
	}

	public void add(final Throwable exception) {
		exceptionList.add(exception);
	}

	public void propagateIfAny(final String message) {
		if (!exceptionList.isEmpty()) {
			// A lone IndexerException is rethrown unchanged, while a lone exception of any other
			// type still goes through packing, so its count reads 1.
			if (hasOneException() && (exceptionList.get(0) instanceof IndexerException)) {
				throw (IndexerException) exceptionList.get(0);
			} else {
				throw createPackedException(message);
			}
		}
	}

	public void propagateFirstIfAny() {
		// Only the first entry is checked, and if it is not an IndexerException nothing is thrown,
		// even when later entries are.
		if (!exceptionList.isEmpty() && (exceptionList.get(0) instanceof IndexerException)) {
			throw (IndexerException) exceptionList.get(0);
		}
	}

	private boolean hasOneException() {
		return 1 == exceptionList.size();
	}

	private E createPackedException(final String message) {
		// For message "Batch failed." and three captured exceptions, the packed message is "Batch
		// failed. Number of captured exceptions: 3", and each captured exception is attached as
		// suppressed in insertion order.
		E exception = exceptionSupplier.apply(message + CAPTURED_EXCEPTION_MESSAGE + exceptionList.size());

		exceptionList.forEach(exception::addSuppressed);
		return exception;
	}

}
