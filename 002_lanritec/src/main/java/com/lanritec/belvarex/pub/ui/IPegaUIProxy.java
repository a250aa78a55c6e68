/*
 * Declares one method that yields HTML for an external URL. Its VERSION is a plain literal that is
 * not registered with ModuleVersion.
 */
package com.lanritec.belvarex.pub.ui;

public interface IPegaUIProxy {

	public final static String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc." ;
	public final static String VERSION = "$Id: IPegaUIProxy.java 0 2019-10-10 14:59:56Z - $" ;
	
	/*
	 * Returns the HTML for the given external URL.
	 */
	public String getExternalUrlHtml(String url);
}
