/*
 * Exception that adds no fields of its own; its three constructors pass a message, a cause, or
 * both straight to ConnectorException.
 */
package com.lanritec.belvarex.pub.connect;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.services.ConnectorException;

public class AuthenticationException extends ConnectorException {
	/**
	 * Explicit serialization id, kept stable so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion
			.register("$Id: AuthenticationException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$	


	public AuthenticationException(String aMessage) {
		super(aMessage);
	}
	public AuthenticationException(Throwable aCause) {
		super(aCause);
	}
	public AuthenticationException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
