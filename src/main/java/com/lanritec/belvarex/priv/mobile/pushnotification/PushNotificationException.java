/*
 * A checked exception for the push notification code. It has two constructors: message only, or
 * message with the cause for chaining.
 */
package com.lanritec.belvarex.priv.mobile.pushnotification;

/**
 * Thrown when a push notification cannot be prepared or sent, for instance when the push
 * notification factory cannot be created or a token cannot be removed. The underlying
 * failure, if any, is kept as the cause.
 */
public class PushNotificationException extends Exception
{
	/**
	 * Fixed so that the serialized form of the exception stays stable.
	 */
	private static final long serialVersionUID = 1L;

	public PushNotificationException(String message)
	{
		super(message);
	}

	public PushNotificationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
