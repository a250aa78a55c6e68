/*
 * Checked exception marking an invalid class invocation, optionally with a message; callers must
 * catch or declare it.
 */
package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals an invalid class invocation.
 */
public class InvalidClassInvocationException extends Exception
{
    private static final long serialVersionUID = 888294562600559151L;
    private final static String VERSION = ModuleVersion.register("$Id: InvalidClassInvocationException.java 31 2009-06-24 13:38:04Z devuser2 $");
    private static final LogHelper oLog = new LogHelper(InvalidClassInvocationException.class);

    /**
     * Leaves the message null, as Exception does by default.
     */
    public InvalidClassInvocationException() { }

    public InvalidClassInvocationException(String message) {
        super(message);
    }
}
