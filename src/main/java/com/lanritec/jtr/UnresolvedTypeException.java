/*
 * Unchecked error whose message lists the name parts that could not be resolved.
 */
package com.lanritec.jtr;

import java.util.Arrays;

public class UnresolvedTypeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnresolvedTypeException(String[] parts) {
		super("Unable to resolve type: " + Arrays.toString(parts));
	}

}
