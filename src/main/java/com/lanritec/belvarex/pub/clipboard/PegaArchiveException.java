/*
 * Exception for Pega archive stream errors, built on InvalidStreamError; every constructor except
 * the cause-only one passes the fixed key "PegaArchiveException" to the superclass, followed by
 * the class, method and reason when these are given.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Pega archive stream exception.
 *
 */
@SuppressWarnings("serial")
public class PegaArchiveException extends InvalidStreamError
{
	private static final String VERSION = ModuleVersion.register("$Id: PegaArchiveException.java 111861 2014-11-05 20:08:56Z tbrown $");
	static final long serialVersionUID = 2514161028342830000L;

	/**
	 * Constructor.
	 */
	public PegaArchiveException()
	{
		super("PegaArchiveException");
	}

	/**
	 * Constructor.
	 */
	public PegaArchiveException(String aClass, String aMethod, String aReason)
	{
		super("PegaArchiveException", aClass, aMethod, aReason);
	}
	
	public PegaArchiveException(Throwable aCause){
		// Uses the cause's own message as the message, so a null aCause fails here with a
		// NullPointerException.
		super(aCause.getMessage(), aCause);
	}

	public PegaArchiveException(String aClass, String aMethod, String aReason, Throwable aCause)
	{
		super("PegaArchiveException", aClass, aMethod, aReason, aCause);
	}
}
