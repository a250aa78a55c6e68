package com.lanritec.belvarex.priv.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * forSelectCount asks for the count form of the query built from the parameters page.
 */
public interface IRDSqlGenerator {
	public static final String VERSION = ModuleVersion
			.register("$Id: IRDSqlGenerator.java 54596 2013-05-09 05:33:43Z CaseyHart $");

	/**
	 * Returns the SQL query object for the passed query page.
	 */
	public ISQLSelectQuery getSQLStatement(ClipboardPage pageWithParams,
			boolean forSelectCount);

}
