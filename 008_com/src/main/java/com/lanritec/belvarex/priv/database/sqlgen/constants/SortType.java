/*
 * Gives the two sort directions, whose names match the SQL keywords ASC and DESC.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum SortType{
	ASC, DESC;
	private static final String VERSION = ModuleVersion.register("$Id: SortType.java 161517 2015-11-04 06:47:18Z jdoe $");
}
