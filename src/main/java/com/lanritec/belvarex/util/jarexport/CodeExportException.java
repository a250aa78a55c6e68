/*
 * Checked exception carrying only a message and, optionally, the underlying cause; it adds no
 * fields of its own.
 */
package com.lanritec.belvarex.util.jarexport;

/**
 * Failure of a code export: the code of the database could not be read or the jar file not
 * written.
 */
public class CodeExportException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CodeExportException(String aMessage)
	{
		super(aMessage);
	}

	public CodeExportException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
