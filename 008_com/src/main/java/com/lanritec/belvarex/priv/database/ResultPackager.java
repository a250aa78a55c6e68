/*
 * Common base for the packager interfaces, whose one shared obligation is close, which may throw
 * DatabaseException.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ResultPackager
{
	static final String	VERSION    = ModuleVersion.register("$Id: ResultPackager.java 69724 2013-09-24 19:19:02Z BrianHolt $");

	public void close() throws DatabaseException;
}
