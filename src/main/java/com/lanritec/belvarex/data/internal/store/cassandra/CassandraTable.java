package com.lanritec.belvarex.data.internal.store.cassandra;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Describes a table in a Cassandra keyspace. Its fields are read once, when the object is built,
 * from the definition page. The schema-name getters all return the keyspace. The catalog is always
 * empty.
 */
public class CassandraTable extends DataStoreTable
{
	private static final String VERSION = ModuleVersion.register("$Id$");
	private static final LogHelper oLog = new LogHelper(CassandraTable.class);

	private String mKeyspaceName;
	private String mTableName;
	private String mTTL;

	/**
	 * Creates DB Table for a "mapped" class
	 * 
	 * @param aDBDefPage
	 *            the page holding the database name, table name and TTL
	 * @param aKeyspaceName
	 *            the keyspace of the table
	 */
	public CassandraTable(ClipboardPage aDBDefPage, String aKeyspaceName)
	{
		// The database name is passed to the superclass, and getDBName(boolean) hands it back
		// unchanged whether or not a report database is asked for.
		super(aDBDefPage.getString("pyDatabaseName"));
		mKeyspaceName = aKeyspaceName;
		mTableName = aDBDefPage.getString("pyTableName");
		// The TTL is kept as the raw string from the page, with no parsing or range check. If the
		// page has no value, getTTL returns whatever getString gave.
		mTTL = aDBDefPage.getString("pyTTL");
	}

	@Override
	public boolean isBaseTable(EngineDatabase aDb) throws DatabaseException
	{
		// A Cassandra table is never treated as a base table, whatever database is passed in.
		return false;
	}	
	
	/**
	 * get the database name for setting in the name context
	 */
	@Override
	public String getDBName(boolean aIsReportDb)
	{
		return getDBName();
	}

	/**
	 * get the schema name
	 * 
	 * @param aOnlyCheckTableConfig
	 *            if true, only check the table configuration and never look it up in the
	 *            information schema
	 */
	@Override
	public String getSchemaName(boolean aOnlyCheckTableConfig)
	{
		return mKeyspaceName;
	}

	/**
	 * get the schema name for the table.
	 * @return the schema name
	 * @throws DatabaseException 
	 */
	@Override
	public String getSchemaNameForTable(boolean aOnlyCheckTableConfig) throws DatabaseException {
		return mKeyspaceName;

	}

	/**
	 * get the catalog name for this table. always empty
	 * 
	 * @return the catalog name
	 */
	@Override
	public String getCatalogName()
	{
		return "";
	}

	/**
	 * get the schema name
	 * 
	 */
	@Override
	public String getSchemaName()
	{
		return mKeyspaceName;
	}

	/**
	 * get the schema name
	 * 
	 */
	@Override
	public String getSchemaNameForTable() throws DatabaseException	{
		return mKeyspaceName;
	}

	/**
	 * get the table name
	 * 
	 */
	@Override
	public String getTableName()
	{
		return mTableName;
	}

	@Override
	public String getFullyQualifiedTableName()
	{
		// Returns the bare table name with no keyspace prefix, so it equals getTableName.
		return mTableName;
	}

	@Override
	public String getTableType()
	{
		// The table-type, isTable and isView queries throw instead of answering, so callers must
		// not use them on this class.
		throw new UnsupportedOperationException("This operation is not supported");
	}

	@Override
	public boolean isTable() throws ConfigurationException, DatabaseException
	{
		throw new UnsupportedOperationException("This operation is not supported");
	}

	@Override
	public boolean isView() throws ConfigurationException, DatabaseException
	{
		throw new UnsupportedOperationException("This operation is not supported");
	}

	@Override
	public boolean hasStream() throws ConfigurationException, DatabaseException
	{
		// Cassandra tables never have a stream
		return false;
	}

	/**
     * Gets the time to live.
     *
     * @return the TTL
     */
    public String getTTL()
    {
        return mTTL;
    }

}
