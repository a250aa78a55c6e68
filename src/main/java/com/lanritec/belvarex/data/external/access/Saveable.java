package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An object that can be saved.
 */
public interface Saveable {
	/** Revision info - must not contain newlines or other illegal characters*/
	String VERSION = ModuleVersion.register("$Id: Saveable.java 69724 2013-09-24 19:19:02Z JohnDoe $");

	/**
	* Object save
	*
	* @return			The save result
	*/
	public Object save();
}
