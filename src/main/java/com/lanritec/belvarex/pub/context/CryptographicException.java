package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * CryptographicException is an exception that is generated when a cryptographic exception arises
 * from the execution of some operation that involves cryptographic mechanisms.<br>
 *
 */
public class CryptographicException extends PRRuntimeException
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: CryptographicException.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    /**
     * Changing this serial version breaks deserialization of instances already written with it.
     */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Static and not final, so an assignment here would change the default message for every later
     * instance.
     */
    private static String sDefaultMessage = "CryptographicException";

    public CryptographicException()
    {
        super(sDefaultMessage);
    }

    public CryptographicException(Throwable aCause)
    {
        // A cause without a message still gets the default message text.
        super(sDefaultMessage, aCause);
    }

    public CryptographicException(String aMessage)
    {
        super(aMessage);
    }

    public CryptographicException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

}
