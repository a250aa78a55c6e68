package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Interface for creating an SQLListSpecification using an ISQLSelectQuery object.
 *
 */
public interface SQLListSpecCreator
{	
	/**
	 * Creates an {@link SQLListSpecification} using the specified objects.
	 * 
	 * @param listPage ClipboardPage of the PegaSQL-Select list.
	 * @param database Database to which the ListSpecification is attached.
	 * @param selectObject an {@link ISQLSelectQuery} object used to create the SQLListSpecification object. 
	 * 
	 * @return An {@link SQLListSpecification} object
	 * @throws DatabaseException
	 */
	public SQLListSpecification createSQLListSpec(ClipboardPage listPage, Database database, ISQLSelectQuery selectObject) throws DatabaseException;
}
