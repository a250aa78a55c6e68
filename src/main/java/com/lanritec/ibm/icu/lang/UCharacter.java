/*
 * Case-converts a string with the given locale's rules, or with the JVM default locale when locale
 * is null; a null string throws NullPointerException.
 */
package com.lanritec.ibm.icu.lang;

import java.util.Locale;

public class UCharacter {

	private static final String VERSION = "$Id: UCharacter.java 2 2009-06-15 21:25:41Z jsample $";

	public static String toLowerCase(Locale locale, String str) {
		if (locale == null) {
			return str.toLowerCase();
		}
		return str.toLowerCase(locale);
	}

	public static String toUpperCase(Locale locale, String str) {
		if (locale == null) {
			return str.toUpperCase();
		}
		return str.toUpperCase(locale);
	}
	
}
