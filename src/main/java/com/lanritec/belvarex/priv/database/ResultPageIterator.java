package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Keep track of current "page" for pagesize>0
 * current page could be implemented any number of ways
 * 
 * 
 */
public interface ResultPageIterator
{
	/**
	 * Registered once when the interface is first loaded.
	 */
	static final String	VERSION    = ModuleVersion.register("$Id: ResultPageIterator.java 28678 2012-06-04 11:27:29Z GavinCross $");

	boolean hasNext();
	
	/**
	 * Returns an untyped page object and can throw, unlike Iterator.next().
	 */
	Object next() throws DatabaseException;
}
