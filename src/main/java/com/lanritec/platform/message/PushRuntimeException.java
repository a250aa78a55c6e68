package com.lanritec.platform.message;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * All exceptions that need to be thrown by this library need to be thrown by
 * this class only. Client of this library need not have any knowledge about
 * the internal functioning of this library. So, any exception thrown should
 * wrap up the real exception into this one.
 *
 */
public class PushRuntimeException extends RuntimeException {
	/**
	 * Fixed serial id keeps serialized instances compatible across rebuilds of this class.
	 */
	private static final long serialVersionUID = -1692104881178283316L;
    private static final String VERSION = ModuleVersion.register("$Id: PushRuntimeException.java 206709 2016-08-03 17:32:15Z DevUserC $");

	public PushRuntimeException(String aMessage)
	{
		super(aMessage);
	}

	public PushRuntimeException(String aMessage, Throwable aThrowable)
	{
		super(aMessage, aThrowable);
	}

	/**
	 * Wraps a checked cause so callers see a single unchecked exception type from this library.
	 */
	public PushRuntimeException(Throwable aThrowable)
	{
		super(aThrowable);
	}
}
