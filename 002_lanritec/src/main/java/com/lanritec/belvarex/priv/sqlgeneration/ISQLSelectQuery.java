/*
 * Declares one method that renders a select query as a string, given a strDB argument.
 */
package com.lanritec.belvarex.priv.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ISQLSelectQuery 
{
	public static final String VERSION = ModuleVersion.register("$Id: ISQLSelectQuery.java 0 2019-10-10 14:59:51Z - $");
	
	/**
	 * This overloads Object.toString rather than overriding it, so every implementation must
	 * define it.
	 */
	public String toString( String strDB );
}
