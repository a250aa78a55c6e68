/*
 * Unchecked counterpart of EmailClientException. It carries a CoreEmailErrorCode, which defaults
 * to UNKNOWN when only a message, or a message and a cause, are given.
 */
package com.lanritec.platform.integrationcore.client.email;

/**
 * Base class of all email client runtime exceptions.
 */
public class EmailClientRuntimeException extends RuntimeException
{

    private static final long serialVersionUID = 1L;
    private static final String VERSION = "$Id:$";
    /**
     * Fixed at construction; it is null only if null is passed explicitly.
     */
    private final CoreEmailErrorCode errorCode;

    public EmailClientRuntimeException(String message)
    {
        this(CoreEmailErrorCode.UNKNOWN, message, null);
    }

    public EmailClientRuntimeException(String message, Throwable cause)
    {
        this(CoreEmailErrorCode.UNKNOWN, message, cause);
    }

    public EmailClientRuntimeException(CoreEmailErrorCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public CoreEmailErrorCode getErrorCode()
    {
        return errorCode;
    }
}
