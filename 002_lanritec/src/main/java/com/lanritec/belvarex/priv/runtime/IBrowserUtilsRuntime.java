/*
 * Declares browser detection: name and version as strings, a placeholder-text support check, and
 * one boolean check per browser family.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IBrowserUtilsRuntime {
	public static final String VERSION = ModuleVersion.register("$Id: IBrowserUtilsRuntime.java 0 2019-10-10 14:59:48Z - $");

	/**
	 * These are short codes, one per browser check below. Safari's code is SF, and Edge has its
	 * own code, separate from IE.
	 */
	public static final String BROWSER_IE = "IE";

	public static final String BROWSER_FF = "FF";

	public static final String BROWSER_SAFARI = "SF";

	public static final String BROWSER_CHROME = "CH";
	
	public static final String BROWSER_WEBKIT = "WK";
	
	public static final String BROWSER_EDGE = "ED";

	public String getBrowserName();
	
	public String getBrowserVersion();

	public boolean isPlaceHolderTextSupported();
	
	public boolean isIE();

	public boolean isFF();

	public boolean isSafari();

	public boolean isChrome();

	public boolean isWebkit();

	public boolean isEdge();
	
}
