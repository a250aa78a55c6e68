/*
 * Error type raised when rule generation fails, carrying an optional message and cause up to
 * PRRuntimeError.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
	Error raised when rule generation fails.
 */
public class RuleGenerationException extends PRRuntimeError
{
	/**
	 * Fixed serialization id, so serialized instances stay readable while this value is unchanged.
	 */
	static final long serialVersionUID = 1605070119251920000L;

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: RuleGenerationException.java 0 2019-10-10 14:59:55Z - $");

	public RuleGenerationException()
	{
	}

	public RuleGenerationException(String aMessage)
	{
		super(aMessage);
	}

	public RuleGenerationException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
