/*
 * Checked application-level exception built from a message alone; the queued-request exception
 * extends it to add a queue item ID.
 */
package com.lanritec.belvarex.pub.services;

public class PRApplicationException extends Exception
{
    private static final String VERSION = "$Id: PRApplicationException.java 0 2024-03-15 20:51:47Z - $";
    
	static final long serialVersionUID = 1605070119251920000L;
	public PRApplicationException( String aMessage ) { super(aMessage); }
}
