/*
 * Holds an immutable, serializable pair of start and end times in milliseconds; nothing checks
 * that the start comes before the end, which is what lets EMPTY exist.
 */
package com.lanritec.decision.vbd.client;

import java.io.Serializable;

/**
 * A range of time, from a start time to an end time in milliseconds.
 */
public final class TimeRange implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The range that holds no time: its start lies after its end, so taking the minimum of the starts and the
	 * maximum of the ends of several ranges leaves the other ranges unchanged.
	 */
	public static final TimeRange EMPTY = new TimeRange(Long.MAX_VALUE, Long.MIN_VALUE);

	private final long startTime;
	private final long endTime;

	/**
	 * Stores both bounds as given, without checking order. Merging EMPTY with [5, 9] therefore
	 * gives min(MAX_VALUE, 5) = 5 and max(MIN_VALUE, 9) = 9, which is [5, 9] unchanged.
	 */
	public TimeRange(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
