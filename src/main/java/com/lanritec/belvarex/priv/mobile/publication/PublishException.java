/*
 * A checked exception for the publishing code. It has two constructors: message only, or message
 * with the cause for chaining.
 */
package com.lanritec.belvarex.priv.mobile.publication;

/**
 * Thrown when a mobile application cannot be published or its publication status cannot be
 * read, for instance when the publish client factory cannot be created. The underlying
 * failure, if any, is kept as the cause.
 */
public class PublishException extends Exception
{
	/**
	 * Fixed so that the serialized form of the exception stays stable.
	 */
	private static final long serialVersionUID = 1L;

	public PublishException(String message)
	{
		super(message);
	}

	public PublishException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
