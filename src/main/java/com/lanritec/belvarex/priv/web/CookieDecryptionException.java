/*
 * Signals a failed cookie decryption as an HTTPOperationException; it adds no state of its own and
 * hands status and message to the parent.
 */
package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;

public class CookieDecryptionException extends HTTPOperationException {

	// Revision History
	public static final String VERSION = ModuleVersion.register("$Id: CookieDecryptionException.java 0 2019-10-10 14:59:52Z - $");

	private static final long serialVersionUID = -3364820467830763262L;

	/**
	 * The parent constructor accepts only statuses 400 to 599; any other status, such as 302,
	 * makes it throw a new HTTPOperationException with status 500.
	 */
	public CookieDecryptionException(int aHTTPErrorStatus, String aErrorMessage) {
		super(aHTTPErrorStatus, aErrorMessage);
	}

}
