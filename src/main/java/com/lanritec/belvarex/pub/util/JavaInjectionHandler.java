package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Checks strings for injected Java code.
 */
public abstract interface JavaInjectionHandler {
	public static final String VERSION = ModuleVersion
			.register("$Id: JavaInjectionHandler.java 0 2019-10-10 14:59:57Z - $");

	public abstract String checkForJavaCodeInjection(String paramString);

	/**
	 * Same check, taking four strings instead of one.
	 */
	public abstract void checkForJavaCodeInjection(String paramString1, String paramString2, String paramString3,
			String paramString4);

	public abstract void checkForJavaCodeInjection(String paramString1, String paramString2, String paramString3,
			String paramString4, String paramString5);
}
