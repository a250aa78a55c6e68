package com.lanritec.belvarex.priv.mobile.branding;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Branding exception.
 */
public class BrandingException
    extends Exception
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BrandingException.java 0 2019-10-10 14:59:47Z - $");

    /** Generated serial version UID. */
    private static final long serialVersionUID = -1094395492015693465L;

    /**
     * Instantiates a new branding exception.
     *
     * @param message
     *            the message
     */
    public BrandingException(String message)
    {
        // The message becomes the detail message and the cause stays null until set.
        super(message);
    }

    /**
     * Instantiates a new branding exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public BrandingException(String message, Throwable cause)
    {
        // Keeps the original failure as the cause so its stack trace is kept in logs.
        super(message, cause);
    }

    /**
     * Instantiates a new branding exception.
     *
     * @param cause
     *            the cause
     */
    public BrandingException(Throwable cause)
    {
        // With no message, the detail message is taken from the cause's toString(), or is null
        // when cause is null.
        super(cause);
    }

}
