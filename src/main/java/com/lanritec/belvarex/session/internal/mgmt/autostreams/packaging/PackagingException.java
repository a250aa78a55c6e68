/*
 * An unchecked exception that wraps the cause of a packaging failure with a message, so methods
 * that throw it need not declare it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

/**
 * Raised when a component cannot be packaged; PackageRuntime counts it as a failed component and
 * goes on with the next one.
 */
public class PackagingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PackagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
