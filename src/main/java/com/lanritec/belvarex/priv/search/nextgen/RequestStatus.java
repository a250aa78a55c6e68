package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Represents am object that provides the current status of a Search Request.
 */
public class RequestStatus {
	
	public static final String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: RequestStatus.java 0 2019-10-10 14:59:50Z - $");
	
	/**
	 * Only READY and RUNNING count as in progress; INITIALIZED and the three end states do not.
	 */
	public static enum State{INITIALIZED, READY, RUNNING, COMPLETED, FAILED, CANCELLED};
	
	private final State state;
	
	private final long successCount;
	
	private final long failureCount;
	
	private final long estimatedCount; //estimated number of records to be processed
	
	private final List<String> messages;


	/**
	 * The messages list is stored as given, so a null list makes getFormattedMessage throw.
	 */
	public RequestStatus(State state, long successCount, long failureCount, long estimatedCount, List<String> messages) {
		this.state = state;
		this.successCount = successCount;
		this.failureCount= failureCount;
		this.estimatedCount = estimatedCount;
		this.messages = messages;
	}


	/**
	 * Returns the state of the request.
	 */
	public State getState() {
		return state;
	}


	/**
	 * Returns the number of indexing requests successfully completed.
	 */
	public long getSuccessCount() {
		return successCount;
	}


	/**
	 * Returns the number of indexing requests failed.
	 */
	public long getFailureCount() {
		return failureCount;
	}


	/**
	 * Returns the number of indexing requests to be processed by batch indexing process.
	 */
	public long getEstimatedCount() {
		return estimatedCount;
	}


	/**
	 * Returns one or more messages about current state of a request processing.
	 */
	public List<String> getMessages() {
		return messages;
	}


	/**
	 * Returns {@code true} if indexing is in progress; {@code false} otherwise.
	 * 
	 * @return boolean true if indexing is in ready or running state {@code false} if indexing is in any other state
	 */
	public boolean isInProgress() {
		// INITIALIZED is treated as not in progress, so a request that has not yet been readied
		// reads as idle.
		return (state == State.READY || state == State.RUNNING);
	}


	/**
	 * Returns merged messages.
	 * 
	 */
	public String getFormattedMessage() {
		// Joins messages with newline separators and no trailing newline; for example ["a", "b"]
		// gives "a\nb", and an empty list gives "".
		String sep = "";
		StringBuilder sb = new StringBuilder();
		for(String s : messages) {
			sb.append(sep);
			sb.append(s);
			sep = "\n";
		}
		return sb.toString();	
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RequestStatus [state=").
		append(state).
		append(", successCount=").
		append(successCount).
		append(", failureCount=").
		append(failureCount).
		append(", estimatedCount=").
		append(estimatedCount).
		append(", messages=").
		append(messages).
		append("]");
		return builder.toString();
	}

}
