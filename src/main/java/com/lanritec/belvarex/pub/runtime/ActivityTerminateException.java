/*
 * Error thrown to end an activity; both constructors pass code 0 to PRRuntimeError, and the
 * message form also passes a null third argument.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * Thrown to terminate an activity.
 */
public class ActivityTerminateException extends PRRuntimeError
{
	private static final String VERSION	= com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ActivityTerminateException.java 31 2009-06-24 13:38:04Z userx $");

	static final long serialVersionUID = 1605070119251920000L;

	public ActivityTerminateException()
	{
		super(0);
	}

	public ActivityTerminateException (String aMessage)
	{
		super (0, aMessage, null);
	}

}
