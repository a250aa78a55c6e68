/*
 * Provides a resource bundle type whose static factory passes a base name and locale to
 * ICUResourceBundle and returns the bundle it builds.
 */
package com.lanritec.ibm.icu.util;

public class UResourceBundle 
{
	/**
	 * Name and version number of the module
	 */
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
	public static final String VERSION = "$Id: UResourceBundle.java,v 1.1 2007/01/24 21:41:31 devuser Exp $";

	public UResourceBundle()
	{}
	
	/**
	 * Returns whatever getBundleInstance4U yields for these arguments, with no checks of its own.
	 */
	public static UResourceBundle getBundleInstance(String baseName, java.util.Locale locale)
	{
		return com.lanritec.ibm.icu.impl.ICUResourceBundle.getBundleInstance4U(baseName, locale);
	}
}
