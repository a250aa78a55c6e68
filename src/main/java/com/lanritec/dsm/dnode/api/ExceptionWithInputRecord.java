package com.lanritec.dsm.dnode.api;

import com.google.common.base.Optional;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Wraps this exception to indicate the input record (dataflow) that caused this exception.
 */
public class ExceptionWithInputRecord extends RuntimeException {

	private static final long serialVersionUID = 9130753678856610870L;

	private final ClipboardPage inputRecord;

	public ExceptionWithInputRecord(Throwable t, ClipboardPage inputRecord) {
		super(t);
		this.inputRecord = inputRecord;
	}

	public ExceptionWithInputRecord(String message, ClipboardPage inputRecord) {
		super(message);
		this.inputRecord = inputRecord;
	}

	public ExceptionWithInputRecord(String message, Throwable t, ClipboardPage inputRecord) {
		super(message, t);
		this.inputRecord = inputRecord;
	}

	public ExceptionWithInputRecord(ClipboardPage inputRecord, String msgFormat, Object... msgParams) {
		this(String.format(msgFormat, msgParams), inputRecord);
	}
	
	public ExceptionWithInputRecord(Throwable t, ClipboardPage inputRecord, String msgFormat, Object... msgParams) {
		this(String.format(msgFormat, msgParams), t, inputRecord);
	}

	public ClipboardPage getInputRecord() {
		return inputRecord;
	}
	
	/**
	 * Returns the wrapped input record upon a potentially nested instance of this exception, or an empty Optional.
	 */
	public static Optional<ClipboardPage> getInputRecord(Throwable error) {
		// Searches the whole cause chain, so a wrapped instance at any depth is found. The first
		// match wins.
		int index = ExceptionUtils.indexOfThrowable(error, ExceptionWithInputRecord.class);
		if (index < 0) {
			return Optional.absent();
		} else {
			// The record may itself be null; an empty Optional is then returned.
			return Optional.fromNullable(((ExceptionWithInputRecord) ExceptionUtils.getThrowables(error)[index]).inputRecord);
		}
	}
}
