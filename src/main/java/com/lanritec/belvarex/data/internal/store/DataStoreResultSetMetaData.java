package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;

/**
 * Returns the column information from a database query. This a subset of the ResultSetMetaData methods.
 */
public interface DataStoreResultSetMetaData
{
	public final static String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Column indexes are passed to the store as given; this interface adds no bounds check.
	 */
	String getColumnName(int aColumnIndex) throws SQLException;
	int getColumnType(int aColumnIndex) throws SQLException;

	int getColumnCount() throws SQLException;
}
