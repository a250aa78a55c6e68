package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Excpetion to be thrown if a schema creation (DDL) error occured
 */
public class ExtractDDLGenerationException extends PRRuntimeException {

	/** Serial Version ID */
	private static final long serialVersionUID = 127485569627307696L;
	/** Contains the basic revision information for tracking. */
	private static final String VERSION = ModuleVersion
			.register("$Id: ExtractDDLGenerationException.java 171960 2016-01-21 09:08:33Z DevUserTwo $");

	/**
	 * Constructs an ExtractDDLGenerationException with no detail message.
	 */
	public ExtractDDLGenerationException() {
	}

	/**
	 * Constructs an ExtractDDLGenerationException with the specified detail
	 * message.
	 * 
	 * @param message
	 *            - the detail message.
	 */
	public ExtractDDLGenerationException(String message) {
		// Callers get a PRRuntimeException subtype, so no checked-exception declaration is needed.
		super(message);
	}

	/**
	 * Constructs an ExtractDDLGenerationException with the specified detail
	 * message and the cause.
	 * 
	 * @param message
	 *            - the detail message.
	 * @param cause
	 *            - the cause.
	 * 
	 */
	public ExtractDDLGenerationException(String message, Throwable cause) {
		// The cause is kept so the underlying schema error stays visible in the trace.
		super(message, cause);
	}
}
