/*
 * Declares one resave operation that reports its outcome as a boolean.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface Resaver {
	static final String VERSION = ModuleVersion.register("$Id: Resaver.java 69724 2013-09-24 19:19:02Z KimLee $");

	boolean resave();
}
