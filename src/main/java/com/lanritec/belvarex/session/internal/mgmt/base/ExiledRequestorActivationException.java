package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An exception for an attempt to activate an exiled requestor.
 */
public class ExiledRequestorActivationException extends IllegalStateException
{
	/**
	 * Registers this file's version string with ModuleVersion when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: ExiledRequestorActivationException.java 69724 2013-09-24 19:19:02Z AuthorTwo $");

	private static final long serialVersionUID = 1L;
	
}
