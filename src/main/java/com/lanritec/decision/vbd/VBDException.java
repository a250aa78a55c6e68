/*
 * Unchecked exception type for the VBD code; each constructor passes its message, cause, or both
 * straight to RuntimeException.
 */
package com.lanritec.decision.vbd;

@SuppressWarnings({"squid:MaximumInheritanceDepth","squid:S1161"})
public class VBDException extends RuntimeException {
	private static final long serialVersionUID = -8258027670619552502L;

	public VBDException() {}

	public VBDException(String message, Throwable cause) {
		super(message, cause);
	}

	public VBDException(String message) {
		super(message);
	}

	public VBDException(Throwable t) {
		super(t);
	}
}
