package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Wrapper for ResultSetIterator returned by the result packaging returned by list functions
 * Allows us to clean up and ensure resultsets are not already closed on cleanup
 */
public interface RowSetIterator
{
	static final String	VERSION    = ModuleVersion.register("$Id: RowSetIterator.java 69724 2013-09-24 19:19:02Z BrianHolt $");

	public boolean hasNext();
	
	public StringMap next() throws DatabaseException;
	
	/**
	 * Moves the cursor backwards, which plain ResultSetIterator does not offer.
	 */
	public StringMap prev() throws DatabaseException;
	
	public StringMap absolute(int rowNumber) throws DatabaseException;
	
	/**
	 * Same row as absolute(), but returned as a string array of its column values.
	 */
	public String[] absoluteString(int rowNumber) throws DatabaseException;
	
	public void close();
	
	/**
	 * The argument is a row number to delete, as the RowSetPackager doc states.
	 */
	public void remove(int rowCount) throws DatabaseException;

}
