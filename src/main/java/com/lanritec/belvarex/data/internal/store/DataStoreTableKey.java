package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Identifies a table across store types. Equality and hash depend on the connection mechanism,
 * which is looked up from the connection manager for the DB name during construction, so the
 * manager must know that name before a key is built.
 */
public class DataStoreTableKey 
{
	private final static String VERSION = ModuleVersion.register("$Id: DatabaseTableKey.java 107960 2014-10-08 17:06:53Z DevUserTwo $");

	private final String mDBName;
	private final String mCatalogName;
	private final String mSchemaName;
	private final String mTableName;
	private final String mFullyQualifiedTableName;

	private final String mTableType;
	private final int mHashCode;
	private final DataStoreType mConnectionMechanism;

	/**
	 * Builds a key from the values of a legacy key.
	 */
	public DataStoreTableKey(DatabaseTableKey aLegacyKey) throws DatabaseException
	{
		mDBName = aLegacyKey.getDBName();
		mCatalogName = aLegacyKey.getCatalogName();
		mSchemaName = aLegacyKey.getSchemaName();
		mTableName = aLegacyKey.getTableName();
		mFullyQualifiedTableName = aLegacyKey.getFullyQualifiedTableName();
		mTableType = aLegacyKey.getTableType();

		// Resolved before the hash because generateHash reads the mechanism.
		mConnectionMechanism = getDataStoreTypeForDb();
		mHashCode = generateHash();
	}

	public DataStoreTableKey(EngineDatabaseTable aTable) throws DatabaseException
	{
		mDBName = aTable.getDBName();

		// Resolved first because it decides which name parts are read from the table.
		mConnectionMechanism = getDataStoreTypeForDb();
		// Couchbase keys have no catalog, schema or qualified name, so both table names are the
		// bare name.
		if ( mConnectionMechanism == DataStoreType.COUCHBASE_VIA_URL ) {
			mCatalogName = null;
			mSchemaName = null;
			mTableName = aTable.getTableName();
			mFullyQualifiedTableName = aTable.getTableName();
		} else if ( mConnectionMechanism == DataStoreType.CASSANDRA_VIA_URL ) {
			mCatalogName = null;
			mSchemaName = aTable.getSchemaNameForTable(false);
			mTableName = aTable.getTableName();
			mFullyQualifiedTableName = aTable.getTableName();
		} else {
			mCatalogName = aTable.getCatalogName();
			mSchemaName = aTable.getSchemaNameForTable(false);
			mTableName = aTable.getTableName();
			mFullyQualifiedTableName = formFullyQualifiedTableName();
		}
		// Computed after every name field is set; mTableType is not part of the hash.
		mHashCode = generateHash();
		// This constructor never carries a table type, so it is the empty string, not null.
		mTableType = "";
	}

	private DataStoreType getDataStoreTypeForDb() throws DatabaseException
	{
		return ((JdbcConnectionManager)PREngineProvider.getData().getConnectionManager()).getDataStoreTypeForConfig(mDBName); 
	}
	/**
	 * Couchbase hashes only the mechanism and DB name, matching equals. Name parts are hashed with
	 * null turned into "", as equals does, so equal keys share a hash.
	 */
	private int generateHash()
	{
		StringBuilder fullInfoString = StringBuilderFactory.acquire(128);
		if ( mConnectionMechanism == DataStoreType.COUCHBASE_VIA_URL ) {
			fullInfoString.append(mConnectionMechanism).append(getDBNameString());
		} else {
			fullInfoString.append(mConnectionMechanism).append(getDBNameString()).append(getCatalogNameString()).append(getSchemaNameString()).append(getTableNameString());
		}
		return StringBuilderFactory.exchangeForString(fullInfoString).hashCode();
	}
	/**
	 * Null parts are left out with their dot. For example catalog null, schema "S", table "T"
	 * gives "S.T", and a null table yields "S.null".
	 */
	private String formFullyQualifiedTableName()
	{
		String catalogPrefix = mCatalogName == null ? "" : mCatalogName + '.';
		String schemaPrefix = mSchemaName == null ? "" : mSchemaName + '.';
		StringBuilder name = StringBuilderFactory.acquire(256);
		name.append(catalogPrefix).append(schemaPrefix).append(mTableName);
		return StringBuilderFactory.exchangeForString(name);
	}

	/**
	 * Return the DB value exactly as it was passed in. Return null is possible.
	 */
	public String getDBName()
	{
		return mDBName;
	}

	/**
	 * Return the Table value exactly as it was passed in. Return null is possible.
	 */
	public String getTableName()
	{
		return mTableName;
	}

	/**
	 * Return the Catalog value exactly as it was passed in. Return null is possible.
	 */
	public String getCatalogName()
	{
		return mCatalogName;
	}

	/**
	 * Return the Schema value exactly as it was passed in. Return null is possible.
	 */
	public String getSchemaName()
	{
		return mSchemaName;
	}

	/**
	 * Returns the fully qualified table name.
	 */
	public String getFullyQualifiedTableName()
	{
		return mFullyQualifiedTableName;
	}

	/**
	 * Return the TableType value exactly as it was passed in. Return null is possible.
	 */
	public String getTableType()
	{
		return mTableType;
	}

	/**
	 * Return the TableName value as a valid string, null to "".
	 */
	public String getTableNameString()
	{
		return mTableName == null ? "" : mTableName;
	}

	/**
	 * Return the CatalogName value as a valid string, null to "".
	 */
	public String getCatalogNameString()
	{
		return mCatalogName == null ? "" : mCatalogName;
	}

	/**
	 * Return the DB value as a valid string, null to "".
	 */
	public String getDBNameString()
	{
		return mDBName == null ? "" : mDBName;
	}

	/**
	 * Return the SchemaName value as a valid string, null to "".
	 */
	public String getSchemaNameString()
	{
		return mSchemaName == null ? "" : mSchemaName;
	}

	/**
	 * Return the TableType value as a valid string, null to "".
	 */
	public String getTableTypeString()
	{
		return mTableType == null ? "" : mTableType;
	}

	public DataStoreType getDataStoreType()
	{
		return mConnectionMechanism;
	}

	/**
	 * Couchbase keys compare only the connection mechanism and DB name.
	 */
	@Override
	public boolean equals(Object aCompareObj)
	{
		// Casts without a type check, so a non-key argument throws ClassCastException and null
		// throws NullPointerException instead of returning false.
		DataStoreTableKey aCompareKey = (DataStoreTableKey) aCompareObj;

		DataStoreType compConnectionMechanism = aCompareKey.mConnectionMechanism;
		// Names are compared with null turned into "", so a null part equals an empty one.
		String compDBName = aCompareKey.getDBNameString();
		String compCataName = aCompareKey.getCatalogNameString();
		String compSchemaName = aCompareKey.getSchemaNameString();
		String compTableName = aCompareKey.getTableNameString();

		DataStoreType thisConnectionMechanism = mConnectionMechanism;
		String thisDBName = getDBNameString();
		String thisCataName = getCatalogNameString();
		String thisSchemaName = getSchemaNameString();
		String thisTableName = getTableNameString();

		// The receiver's mechanism decides which rule applies. For Couchbase, keys for different
		// tables in the same database are equal.
		if ( mConnectionMechanism == DataStoreType.COUCHBASE_VIA_URL ) {
			if (compConnectionMechanism == thisConnectionMechanism &&
				thisDBName.equals(compDBName) ) {
				return true;
			}
		} else {
			if (compConnectionMechanism == thisConnectionMechanism &&
				thisDBName.equals(compDBName) &&
				thisCataName.equals(compCataName) &&
				thisSchemaName.equals(compSchemaName) &&
				thisTableName.equals(compTableName) ) {
				return true;
			}
		}
		return false;
	}

	public DatabaseTableKey createLegacyKey()
	{
		// The legacy key gets the hash this key computed and does not compute its own.
		return new DatabaseTableKey(mDBName, mCatalogName, mSchemaName, mTableName, mFullyQualifiedTableName, mTableType, mHashCode);
	}

	/**
	 * Returns the hash computed at construction.
	 */
	@Override
	public int hashCode()
	{
		return mHashCode; 
	}

	@Override
	public String toString()
	{
		// A Couchbase or Cassandra key prints only its table name.
		return getFullyQualifiedTableName();
	} 
}
