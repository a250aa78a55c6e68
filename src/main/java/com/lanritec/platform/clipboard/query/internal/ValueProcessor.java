package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Converts a resolved value to R; getTargetType reports the type code the conversion produces.
 */
public interface ValueProcessor <P, R > {
	String COPYRIGHT = "Copyright (c) 2018 Example Corp.";
	String VERSION =  ModuleVersion.register("$Id PropertyFunction 2018-06-29 $");
	/**
	 * Convert object
	 *
	 * @param object don't set generic type, this is internal method required to manage multiple method calls in chain
	 */
	R apply (P object, char type);

	char getTargetType();
}
