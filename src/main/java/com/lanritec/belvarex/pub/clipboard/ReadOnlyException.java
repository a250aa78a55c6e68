/*
 * Exception for a page or property that is read only, built on PRRuntimeException; each
 * constructor passes a message key, "ReadOnlyPageOrProperty" unless the caller gives its own, and
 * some also pass one parameter string.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Page or Property is read only.
 *
 */
@SuppressWarnings("serial")
public class ReadOnlyException extends PRRuntimeException {
	private static final String VERSION = ModuleVersion.register("$Id: ReadOnlyException.java 31 2009-06-24 13:38:04Z mlee $");
	static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Constructor.
	 */
	public ReadOnlyException()
	{
		super("ReadOnlyPageOrProperty");
	}

	/**
	 * Constructor.
	 */
	public ReadOnlyException(String aMessage)
	{
		super(aMessage);
	}
	
	ReadOnlyException(String aMessage, String aMessageParms)
	{
		super(aMessage, aMessageParms);
	}
	
	public ReadOnlyException(String aProperty, String aClass, String aMethod)
	{
		// The parameter string is the property, a tab, then Class.method, e.g. "Name", "Page",
		// "set" give "Name\tPage.set".
		super("ReadOnlyPageOrProperty", aProperty+"\t"+aClass+"."+aMethod);
	}
	
     public ReadOnlyException(String aProperty, String aClass, String aMethod, String aDetail)
	{
		// Same layout as above, with the detail added after a second tab.
		super("ReadOnlyPageOrProperty", aProperty+"\t"+aClass+"."+aMethod+"\t"+aDetail);
	}
}
