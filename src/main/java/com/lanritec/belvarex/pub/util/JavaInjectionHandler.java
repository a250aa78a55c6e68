package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Checks strings for injected Java code.
 */
public abstract interface JavaInjectionHandler {
	public static final String VERSION = ModuleVersion
			.register("$Id: JavaInjectionHandler.java 0 2019-10-10 14:59:57Z - $");

	public abstract void checkForJavaCodeInjection(String paramString);

	/**
	 * Same check, taking four strings instead of one.
	 */
	public abstract void checkForJavaCodeInjection(String paramString1, String paramString2, String paramString3,
			String paramString4);

	/**
	 * Same check, also given the rule type: the rule types the handler names as new enforce it
	 * from any created ruleset version.
	 */
	public abstract void checkForJavaCodeInjection(String paramString1, String paramString2, String paramString3,
			String paramString4, String paramString5);
}
