/*
 * Checked exception for failures while preparing a file to send, such as a file name that cannot
 * be URL-encoded; carries a message and an optional cause.
 */
package com.lanritec.belvarex.session.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SendFileProcessingException extends Exception
{
	private static final String VERSION = ModuleVersion.register("$Id: SendFileProcessingException.java TaylorMorgan Frost $");
	
	private static final long serialVersionUID = -1L;

	public SendFileProcessingException(String aMessage)
	{
		super(aMessage);
	}
	
	public SendFileProcessingException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
