/*
 * Checked exception that carries a message together with its underlying cause, and adds no state
 * of its own.
 */
package com.lanritec.belvarex.pub;

public class PRBootstrapIOException
	extends Exception
{
    private static final String VERSION = "$Id: PRBootstrapIOException.java 0 2024-03-15 20:51:47Z - $";
    
	private static final long serialVersionUID = 1L;

	public PRBootstrapIOException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
