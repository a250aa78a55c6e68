package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;

import java.util.Collection;

/**
 * Table metadata common to every store type.
 */
public interface DataStoreTableInformation
{
	public final static String VERSION = ModuleVersion.register("$Id$");

	/**
	 * The kind of database; each store supplies its own enum of kinds, each with its number.
	 */
	public interface DatabaseType
	{
		/** The number of the database product family (as DatabaseInformation.getDatabaseType gives it). */
		int getIntegerId();
	}

	boolean hasTenantId();
	DatabaseType getDBType();
	boolean isView();

	boolean isTable();

	boolean isExternal();

	boolean hasStream();

	boolean hasDeletedColumn();

	int getStreamType();

	DataStoreTableKey getKey();

	IDatabaseInformation.IdentifierCase getIdentifierCase();

	DataStoreInformation getDBInfo();

	Collection<Column> getColumnList();

	/**
	 * Looks up one column by name from the table's column list.
	 */
	Column getColumn(String aColumnName);

	boolean interdependentOn(String aTableName);

	String getTableName();

	boolean hasCommitDateTime();
	boolean supportsPzInsKey();
}
