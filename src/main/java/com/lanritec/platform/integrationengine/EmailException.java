/*
 * Extends PRException with an error code. The two- and one-argument constructors set UNKNOWN, and
 * the one-argument form passes a null cause.
 */
package com.lanritec.platform.integrationengine;

import com.lanritec.belvarex.pub.PRException;

/**
 * The engine's email processing failed, for the reason its code names. A PRException, as the
 * e-mail listener's database work (LogServiceEmail) throws it where PRException is declared.
 */
public class EmailException extends PRException
{
    private static final long serialVersionUID = 1L;

    /**
     * Set once; the three-argument constructor stores whatever code it is given, null included.
     */
    private final EmailErrorCode code;

    public EmailException(EmailErrorCode code, String message, Throwable cause)
    {
        super(message, cause);
        this.code = code;
    }

    public EmailException(String message, Throwable cause)
    {
        this(EmailErrorCode.UNKNOWN, message, cause);
    }

    public EmailException(String message)
    {
        this(EmailErrorCode.UNKNOWN, message, null);
    }

    public EmailErrorCode getCode()
    {
        return code;
    }
}
