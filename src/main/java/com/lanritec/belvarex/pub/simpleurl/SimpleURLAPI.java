package com.lanritec.belvarex.pub.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * <p>
 * SimpleURLAPI provides java API to get URL related information.
 * </p>
 *
 */
public interface SimpleURLAPI
{
	/**
	 * Registers this interface's version string when the interface is first initialized.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: SimpleURLAPI.java 0 2019-10-10 14:59:56Z - $" );
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Software Corp.";
		
	/**
	 * Gets the simple URL from the class name.
	 * 
	 * @param tempclipboardsource Page.
	 * @param relative Indicates whether the resulting URL should be relative to the context root (true) or the absolute URL (false).
	 * @return String representation of simple URL generated from the class name of the provided page.
	 */
	public String getSimpleURLByClass(ClipboardPage tempclipboardsource, boolean relative);
	
	/**
	 * Gets the simple URL for the given alias.
	 * @param alias the alias of the URL
	 * @param tempClipboardSource Page.
	 * @param flag : If true, return complete URL else return the relative url
	 * @return
	 * String representation of simple URL generated from the alias.
	 */
	public String getSimpleURLByAlias(String alias, ClipboardPage tempClipboardSource, boolean flag);
	
}
