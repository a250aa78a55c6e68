package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * The Pega SQL-specific ListSpecification interface. Elaborates on the normal
 * {@link ListSpecification} interface by providing access to objects that are
 * responsible for packaging results.
 */
public interface SQLListSpecification extends ListSpecification
{
	static final String VERSION = ModuleVersion.register("$Id: SQLListSpecification.java 88335 2014-05-02 06:08:57Z UserDelta $");

	/**
	 * Get the ResultSetPackager specific to the current query.
	 * @return the ResultSetPackager   specific to the current query.
	 */
	public ResultSetPackager getResultSetPackager();

	/**
	 * Get the RowSetPackager specific to the current query.
	 * @return the RowSetPackager.
	 */
	public RowSetPackager getRowSetPackager();

	/**
	 * Get the ResultIteratorResultPackager specific to the current query.
	 * @return the ResultIteratorResultPackager.
	 */
	public ResultIteratorResultPackager getResultIteratorResultPackager();

	/**
	 * Get the ResultPackager that will package query results into a result
	 * page resembling a local listpage.
	 * @return the ResultPackager.
	 * @throws DatabaseException
	 * @throws BadClassDefinitionException
	 */
	public ResultPackager getSQLListPageResultPackager() throws DatabaseException, BadClassDefinitionException;
}
