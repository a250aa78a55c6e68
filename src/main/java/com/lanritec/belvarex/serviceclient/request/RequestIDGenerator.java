package com.lanritec.belvarex.serviceclient.request;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A very bare bones thread-safe ID generator for requests. This class
 * initializes the ID and increments it for every call to
 * {@link RequestIDGenerator#getNext()}
 */
public class RequestIDGenerator {

	private static final String VERSION = "$Id: RequestIDGenerator.java 165291 2015-11-25 08:44:47Z JaneDoe $";

	private RequestIDGenerator() {

	}

	/**
	 * Starts at 1, so the first request id is 1 and id 0 is never handed out.
	 */
	private static AtomicLong id = new AtomicLong(1);

	/**
	 * 
	 * @return An incrementing unique long (thread safe)
	 */
	public static long getNext() {
		// getAndIncrement returns the value before incrementing, so concurrent callers never see
		// the same id within one JVM.
		return id.getAndIncrement();
	}
}
