/*
 * Checked email error that carries a CoreEmailErrorCode, an optional string error code and an
 * optional response holding a message ID. Constructors without an explicit code use UNKNOWN.
 */
package com.lanritec.platform.integrationcore.client.email;

/**
 * Base class of all email client exceptions. Contains an error code and full email client response.
 */
public class EmailClientException extends Exception
{

    private static final long serialVersionUID = 1L;
    private static final String VERSION = "$Id:$";
    /**
     * Transient, so it is dropped when the exception is serialized; only the message ID
     * constructor sets it.
     */
    private transient EmailClientResponse emailClientResponse;
    /**
     * Only the constructor taking a message, an error code and a cause sets this; otherwise it
     * stays null.
     */
    private String errorCode;

    public String getErrorCode()
    {
        return errorCode;
    }

    protected final CoreEmailErrorCode code;

    /**
     * Leaves the message and cause null.
     */
    public EmailClientException(CoreEmailErrorCode code)
    {
        this.code = code;
    }

    public EmailClientException(String message)
    {
        this(CoreEmailErrorCode.UNKNOWN, message, null);
    }

    public EmailClientException(String message, Throwable cause)
    {
        this(CoreEmailErrorCode.UNKNOWN, message, cause);
    }

    public EmailClientException(String message, String errorCode, Throwable originalError)
    {
        this(CoreEmailErrorCode.UNKNOWN, message, originalError);
        this.errorCode = errorCode;
    }

    public EmailClientException(CoreEmailErrorCode code, String message, Throwable originalError)
    {
        super(message, originalError);
        this.code = code;
    }

    /**
     * Here the second string is a message ID, unlike the three-argument form, where the second
     * string is an error code.
     */
    public EmailClientException(String message, String messageId)
    {
        this(CoreEmailErrorCode.UNKNOWN, message, null);

        emailClientResponse = new EmailClientResponse();
        emailClientResponse.setMessageId(messageId);
    }

    public CoreEmailErrorCode getCode()
    {
        return code;
    }
}
