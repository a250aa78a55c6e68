/*
 * Unchecked exception that bundles the per-record failures of one batch. A static lookup finds
 * such an exception anywhere in another error's cause chain.
 */
package com.lanritec.dsm.dnode.api;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Failure of a batch of records, carrying the exception of each record that failed.
 */
public class BatchRecordException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ImmutableList<Exception> individualRecordExceptions;

	public BatchRecordException(String message, List<? extends Exception> individualRecordExceptions) {
		super(message);
		// Copied into an immutable list, so later changes to the caller's list do not show; Guava
		// rejects null elements here.
		this.individualRecordExceptions = ImmutableList.copyOf(individualRecordExceptions);
	}

	public BatchRecordException(List<? extends Exception> individualRecordExceptions) {
		// The message counts the failures: a list of 3 gives "3 record(s) of the batch failed".
		this(individualRecordExceptions.size() + " record(s) of the batch failed", individualRecordExceptions);
	}

	public ImmutableList<Exception> getIndividualRecordExceptions() {
		return individualRecordExceptions;
	}

	/**
	 * Returns the first instance of this exception in the cause chain of the given error, or an empty Optional.
	 */
	public static Optional<BatchRecordException> getFromThrowable(Throwable error) {
		// Commons Lang's indexOfThrowable matches the class exactly, so a subclass of this
		// exception in the chain is not found; -1 means absent.
		int index = ExceptionUtils.indexOfThrowable(error, BatchRecordException.class);
		if (index < 0) {
			return Optional.absent();
		}
		// getThrowables lists the chain in the same order the index counts, so the element at that
		// index is the match.
		return Optional.of((BatchRecordException) ExceptionUtils.getThrowables(error)[index]);
	}
}
