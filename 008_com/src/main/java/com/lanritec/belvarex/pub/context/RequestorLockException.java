package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;

/**
 * Unchecked lock failure for requestors; each constructor only passes its arguments on to
 * PRRuntimeException.
 */
public class RequestorLockException extends com.lanritec.belvarex.pub.PRRuntimeException
{
    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RequestorLockException.java 31 2009-06-24 13:38:04Z jdoe $");

    /**
     * Explicit serial id, so the serialized form of this class does not depend on how the class is
     * compiled.
     */
    static final long serialVersionUID = 1605070119251920000L;

    private static final LogHelper oLog = new LogHelper(RequestorLockException.class);

    /**
     * Constructs a RuntimeException with no detail message
     */
    public RequestorLockException()
    {
    }

    /**
     * Constructs a RuntimeException with the specified cause
     * 
     * @param aCause
     *            Throwable cause
     */
    public RequestorLockException(Throwable aCause)
    {
        super(aCause);
    }

    /**
     * Constructs a RuntimeException with the specified severity.
     * 
     * @param aSeverity
     *            the severity
     */
    public RequestorLockException(int aSeverity)
    {
        // Severity only, with no message; values follow the SEVERITY levels in ProcessingStatus.
        super(aSeverity);
    }

    /**
     * Constructs a PRRuntimeException object with a detail message.
     * 
     * @param aMessage
     *            a detailed explanation of the cause
     */
    public RequestorLockException(String aMessage)
    {
        super(aMessage);
    }

    /**
     * Constructs a PRRuntimeException with the specified detail message and cause.
     * 
     * @param aMessage
     *            a detailed explanation of the cause
     * @param aCause
     *            Throwable cause
     */
    public RequestorLockException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

    /**
     * Constructs a PRRuntimeException object with an error message key.
     */
    public RequestorLockException(String aMessageName, String aMessageParms)
    {
        // Takes a message key and its parameters rather than literal text, matching the name and
        // parms pairs used by ProcessingStatus.
        super(aMessageName, aMessageParms);
    }

    /**
     * Constructs a PRRuntimeException object with an error message key.
     */
    public RequestorLockException(int aSeverity, String aMessageName, String aMessageParms)
    {
        super(aSeverity, aMessageName, aMessageParms);
    }

}
