/*
 * Declares the result cursor shared by the data stores: JDBC-style row movement and getters, plus
 * store metadata and the producing statement; being AutoCloseable, it works in try-with-resources.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Date;
import java.sql.SQLException;

public interface DataStoreResultSet extends AutoCloseable, DatabaseResultSetAPI
{
	public static final String VERSION = ModuleVersion.register("$Id$");

	@Override
	boolean next() throws SQLException;

	int getSize() throws SQLException;

	boolean last() throws SQLException;

	int getRow() throws SQLException;

	boolean absolute(int aRow) throws SQLException;

	DataStoreResultSetMetaData getDataStoreMetaData() throws SQLException;

	DataStorePreparedStatement getStatement() throws SQLException;

	byte[] getBytes(int aColumnIndex) throws SQLException;

	Date getDate(int aColumnIndex) throws SQLException;
}
