package com.lanritec.belvarex.priv.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Unlike Object.toString(), this overload takes a type argument that names the target database.
 */
public interface ISQLSelectQuery {
	public static final String VERSION = ModuleVersion
			.register("$Id: ISQLSelectQuery.java 44062 2013-01-18 14:11:52Z CaseyHart $");

	/**
	 * This method gives back the underlying database where this SQL Statement
	 * could be executed as a string.
	 */
	public String toString(String type);
}
