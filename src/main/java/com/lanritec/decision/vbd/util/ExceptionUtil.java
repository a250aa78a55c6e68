/*
 * Static helpers: one rethrows any throwable as an unchecked one, and the other two walk an
 * exception's cause chain to find the first of a given type.
 */
package com.lanritec.decision.vbd.util;

import com.lanritec.decision.vbd.VBDException;

/**
 * Helpers for rethrowing exceptions and looking up causes in an exception's cause chain.
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * Throws the given exception as is when it is unchecked, else wrapped in a {@link VBDException}. The
	 * return type lets callers write <code>throw ExceptionUtil.rethrow(e);</code>; the method never returns.
	 */
	public static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		// Errors pass through unwrapped, like runtime exceptions, so only checked exceptions end
		// up inside VBDException.
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw new VBDException(t);
	}

	/**
	 * @return true when the exception or one of its causes is of the given type
	 */
	public static boolean checkCause(Throwable t, Class<? extends Throwable> type) {
		return getCause(t, type) != null;
	}

	/**
	 * @return the first of the exception and its causes that is of the given type, or null when there is none
	 */
	public static <T extends Throwable> T getCause(Throwable t, Class<T> type) {
		Throwable current = t;
		while (current != null) {
			// isInstance matches subclasses too, and the exception itself is checked before its
			// causes.
			if (type.isInstance(current)) {
				return type.cast(current);
			}
			Throwable cause = current.getCause();
			// A throwable that names itself as its cause ends the walk, which would otherwise loop
			// on it forever.
			current = cause == current ? null : cause;
		}
		return null;
	}
}
