/*
 * Checked exception carrying a message and optionally a cause or an integer error code; only the
 * message-and-code constructor sets the code.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public class SkipProcessingException extends PRException
{

	/**
	 * Registered with ModuleVersion once, during class initialization.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: SkipProcessingException.java 163643 2015-11-17 08:20:01Z jsmith $");

	static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Stays at its default of 0 when either the message-only or the message-and-cause constructor
	 * is used.
	 */
	private int errorCode;

	/**
	 * @param aMsgDescr
	 * @param errorCode
	 */
	public SkipProcessingException(String aMsgDescr, int errorCode)
	{
		super(aMsgDescr);
		this.errorCode = errorCode;
	}

	/**
	 * @param aMsgDescr
	 */
	public SkipProcessingException(String aMsgDescr)
	{
		super(aMsgDescr);
	}

	/**
	 * @param aMsgDescr
	 * @param aCause
	 */
	public SkipProcessingException(String aMsgDescr, Throwable aCause)
	{
		super(aMsgDescr, aCause);
	}

}
