/*
 * Checked exception for rule service errors. It can carry a message, a cause and an integer error
 * type. The constants INVALID_STATE to SERVICE_INFO_ERROR are the error types defined here.
 * Constructors that take no type leave the type at 0, which matches none of them.
 */
package com.lanritec.belvarex.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * PRServiceException defines internal rules service errors or encapsulates
 * checked exceptions, optionally with an error type.
 */
public class PRServiceException extends Exception
{
	static final long serialVersionUID = 1605070119251920000L;

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: PRServiceException.java,v 1.5 2006/05/10 21:10:17 cwells Exp $");

	/**
	 * Defaults to 0 when the constructor takes no type, so callers checking getErrorType must
	 * allow for a value outside the defined constants.
	 */
	private int mErrorType;
	public static final int INVALID_STATE = 1;
	public static final int INVALID_SESSION = 2;
	public static final int SERVICE_EXECUTION_ERROR = 3;
	public static final int SERVICE_INFO_ERROR = 4;

	/**
	 * Constructs a default instance of this.
	 */
	public PRServiceException()
	{
	}

	/**
	 * Constructs an instance of this from an error message.
	 * 
	 * @param aMsg
	 *            The error message
	 */
	public PRServiceException(String aMsg)
	{
		super(aMsg);
	}

	/**
	 * Constructs an instance of this from another exception.
	 * 
	 * @param aException
	 *            The exception that was thrown
	 */
	public PRServiceException(Throwable aException)
	{
		// The message is the cause's toString, so an IOException("disk") gives
		// "java.io.IOException: disk". A null argument fails here.
		super(aException.toString(),aException);
	}

	/**
	 * Constructs an instance of this from an error type.
	 * 
	 * @param aErrorType
	 *            The type of the error
	 */
	public PRServiceException(int aErrorType)
	{
		// No message is set, so getMessage returns null and only the type describes the error.
		mErrorType = aErrorType;
	}

	/**
	 * Constructs an instance of this from another exception with a message.
	 * 
	 * @param aMsg
	 *            The error message to report
	 * @param aException
	 *            The exception
	 */
	public PRServiceException(String aMsg, Exception aException)
	{
		super(aMsg, aException);
	}

	/**
	 * Constructs an instance of this from an error message.
	 * 
	 * @param aErrorType
	 *            The type of the error
	 * @param aMsg
	 *            The error message
	 */
	public PRServiceException(int aErrorType, String aMsg)
	{
		super(aMsg);
		mErrorType = aErrorType;
	}

	/**
	 * Constructs an instance of this from another exception.
	 * 
	 * @param aErrorType
	 *            The type of the error
	 * @param aException
	 *            The exception that was thrown
	 */
	public PRServiceException(int aErrorType, Exception aException)
	{
		// Unlike the Throwable constructor, this one uses getMessage, which may be null even when
		// the cause has a class name to show.
		super(aException.getMessage(), aException);
		mErrorType = aErrorType;
	}

	/**
	 * Constructs an instance of this from another exception with a message.
	 * 
	 * @param aErrorType
	 *            The type of the error
	 * @param aMsg
	 *            The error message to report
	 * @param aException
	 *            The exception
	 */
	public PRServiceException(int aErrorType, String aMsg, Exception aException)
	{
		super(aMsg, aException);
		mErrorType = aErrorType;
	}

	/**
	 * Convenience method for retrieving original exception.
	 */
	public Throwable getCausedByException()
    {
        // Returns the cause given to the constructor, or null for the message-only and type-only
        // forms.
        return this.getCause();
    }

	/**
	 * Convenience method retrieving exception type.
	 */
	public int getErrorType()
	{
		return mErrorType;
	}
}
