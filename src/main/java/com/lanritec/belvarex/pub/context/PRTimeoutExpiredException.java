/*
 * Exception under PRException for an expired wait; with no constructors declared, only the
 * implicit no-argument one exists, so no message or cause can be supplied.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * exception for timeouts
 */
public class PRTimeoutExpiredException extends PRException {
    @SuppressWarnings("hiding")
	private static final String VERSION = ModuleVersion.register("$Id: PRTimeoutExpiredException.java 2 2009-06-15 21:25:41Z drewp $");
    static final long serialVersionUID = 1605070119251920000L;
}
