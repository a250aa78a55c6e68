/*
 * Unchecked exception that carries only a caller-supplied message, with no cause or error code, so
 * callers need not declare it.
 */
package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.priv.ModuleVersion;

public class InsufficientPrivilegeException extends RuntimeException {

	private static final long serialVersionUID = -8289605721059755640L;

	public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: InsufficientPrivilegeException.java 0 2019-10-10 14:59:58Z - $");

	public InsufficientPrivilegeException(String aMessage) {
		super(aMessage);
	}
}
