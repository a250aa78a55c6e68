/*
 * Fails fast on bad arguments: each check returns normally when its input passes and throws
 * otherwise, so callers place the checks before any state is set.
 */
package com.lanritec.belvarex.serviceclient;

import java.util.Collection;

/**
 * Argument checks for the service client and the install tools: each throws
 * IllegalArgumentException with the given message when its check fails.
 */
public final class Validate {

	private Validate() {
	}

	/**
	 * @throws IllegalArgumentException if object is null
	 */
	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * @throws IllegalArgumentException if value is null or has no characters
	 */
	public static void notZeroLength(String value, String message) {
		// Only length counts: "" fails, while " " passes.
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * @throws IllegalArgumentException if collection is null or empty
	 */
	public static void notEmpty(Collection<?> collection, String message) {
		// A collection holding only nulls still passes, since it is not empty.
		if (collection == null || collection.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}
}
