package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This interface is same as ResultSetPackager, however returns RowSetIterator object.
 * RowSetIterator has remove() function to remove a row and takes row number to delete the row.
 */
public interface RowSetPackager extends ResultPackager
{
	static final String	VERSION    = ModuleVersion.register("$Id: RowSetPackager.java 69724 2013-09-24 19:19:02Z BrianHolt $");

	public int getUpdateCount();
	
	public RowSetIterator getResults() throws DatabaseException;
}
