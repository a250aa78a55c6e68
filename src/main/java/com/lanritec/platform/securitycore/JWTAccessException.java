/*
 * Checked exception for failures in JWT access, built from a message, a cause or both, each handed
 * straight to Exception.
 */
package com.lanritec.platform.securitycore;

import com.lanritec.belvarex.priv.ModuleVersion;

public class JWTAccessException extends Exception {
	private static final String VERSION = ModuleVersion.register("$Id:$");  
	private static final long serialVersionUID = 0L;

	public JWTAccessException(Throwable e) {
		super(e);
	}

	public JWTAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	public JWTAccessException(String message) {
		super(message);
	}
}
