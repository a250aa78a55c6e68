package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Runs a rule resave; the return value reports whether it succeeded.
 */
public interface Resaver
{
	public static final String VERSION=ModuleVersion.register("$Id: Resaver.java 0 2019-10-10 14:59:48Z - $");
	public static final String COPYRIGHT="Copyright (c) 2011  Example Software Inc.";

	/**
	 * Maintenance utility to resave rules.
	 * @return true if succeeded successfully
	 */
	public boolean resave();

}
