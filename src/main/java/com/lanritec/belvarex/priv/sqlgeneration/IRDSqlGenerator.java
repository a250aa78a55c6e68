package com.lanritec.belvarex.priv.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
  *  An interface that provides the ability to generate SQL statements
  *  from <code>Rule-Data</code> pages.
  *
  */
public interface IRDSqlGenerator 
{

	/**
	 * Registers this file's revision string with ModuleVersion when the interface is loaded.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IRDSqlGenerator.java 0 2019-10-10 14:59:51Z - $");

    
    /**
      *  Accepts a <code>Rule-Data</code> page and returns a database-specific
      *  SQL statement.
      * @param p the <code>Rule-Data</code> page
      * @param bForUpdate true if this query is going to be executed via UPDATE
*/
    public ISQLSelectQuery getSQLStatement( ClipboardPage p, boolean bForUpdate );
  


}
