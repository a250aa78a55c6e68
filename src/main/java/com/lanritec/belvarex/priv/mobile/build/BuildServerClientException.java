package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Build server REST service client exception.
 */
public class BuildServerClientException
    extends Exception
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildServerClientException.java 0 2019-10-10 14:59:47Z - $");

    /** Generated serial version UID. */
    private static final long serialVersionUID = -4285010936098207725L;

    /**
     * Instantiates a new build server REST service client exception.
     *
     * @param message
     *            the message
     */
    public BuildServerClientException(String message)
    {
        // The message is the only detail; the cause stays unset.
        super(message);
    }

    /**
     * Instantiates a new build server REST service client exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public BuildServerClientException(String message, Throwable cause)
    {
        // Wrapping keeps the underlying I/O or REST failure reachable through getCause().
        super(message, cause);
    }

    /**
     * Instantiates a new build server REST service client exception.
     *
     * @param cause
     *            the cause
     */
    public BuildServerClientException(Throwable cause)
    {
        // The detail message is derived from the cause, e.g. "java.io.IOException: reset" when
        // given such an exception, or null for a null cause.
        super(cause);
    }

}
