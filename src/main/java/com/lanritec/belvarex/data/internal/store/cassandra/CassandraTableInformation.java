package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Column metadata for one Cassandra table, read from the driver's cluster metadata through the
 * connection's session and keyspace. The column list is cached after the first successful read.
 */
public class CassandraTableInformation implements DataStoreTableInformation 
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(CassandraTableInformation.class);

	private String mTableName;

	private DataStoreTableKey mTableKey;

	private EngineDatabase mDB;
	private DataStoreConnection mConnection;

	private SortedMap mColumns = null;
	private boolean mHasCommitDateTime;

	public CassandraTableInformation(String aTableName, DataStoreTableKey aTableKey, EngineDatabase aDB) throws DatabaseException
	{
		mTableName = aTableName;
		mTableKey = aTableKey;
		mDB = aDB;
		// The connection is looked up from the broker by the key's database name and is later cast
		// to CassandraConnection. A key for any other kind of store will fail at that cast.
		mConnection = DatabaseImpl.getConnectionBroker().getDataStoreConnection(aTableKey.getDBName(), mDB.getThread(), false);
		
		Collection<Column> columnList = getColumnList();

		// A null list means the keyspace or the table was not in the cluster metadata.
		// Construction fails here, so a built instance always refers to a table that existed at
		// that time.
		if(columnList == null) {
			throw new DatabaseException("Table "+aTableName+" may not exist - unable to find Cassandra metadata for column list ");
		}
		Iterator columnIter = columnList.iterator();
		while (columnIter.hasNext())
		{
			Column column = (Column) columnIter.next();
			// The match ignores case. Cassandra reports unquoted names in lower case
			// (pxcommitdatetime), so an exact match would miss it.
			if (column.getName().equalsIgnoreCase("pxCommitDateTime"))
			{
				mHasCommitDateTime = true;
			}
		}
	}

	@Override
	public boolean hasTenantId()
	{
		return false;
	}

	@Override
	public DataStoreTableInformation.DatabaseType getDBType()
	{
		return DatabaseInformationImpl.DBType.CASSANDRA;
	}

	/**
	 * @return true if this is a database view
	 */
	@Override
	public boolean isView()
	{
		return false;
	}

	/**
	 * @return true if this is a database table
	 */
	@Override
	public boolean isTable()
	{
		return true;
	}

	/**
	 * @return true if it is a external table
	 */
	@Override
	public boolean isExternal()
	{
		return false;
	}

	/**
	 * @return true if this is a database table with a stream enabled
	 */
	@Override
	public boolean hasStream()
	{
		return false;
	}

	@Override
	public boolean hasDeletedColumn()
	{
		return false;
	}

	/**
	 * @return 1 if this is a mega stream
	 */
	@Override
	public int getStreamType()
	{
		return 0;
	}

	/**
	 * @return the key
	 */
	@Override
	public DataStoreTableKey getKey()
	{
		return mTableKey;
	}

	@Override
	public IDatabaseInformation.IdentifierCase getIdentifierCase()
	{
		return IDatabaseInformation.IdentifierCase.LOWER;
	}

	/**
	 * @return database info
	 */
	@Override
	public DataStoreInformation getDBInfo()
	{
		DataStoreInformation dataStoreInfo = null;
		try
		{
			dataStoreInfo = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(mTableKey.getDBName(), null, mDB);
		}
		catch (DatabaseException Ex)
		{
			oLog.error("failed to get DataStoreInformation ", Ex);
		}
		return dataStoreInfo;
	}

	/**
	 * @return list of columns, or null if the keyspace or table metadata could not be found
	 */
	@Override
	public Collection<Column> getColumnList()
	{
		// Only a successful read is cached. A missing keyspace or table returns null and leaves
		// mColumns unset, so the next call tries again.
		if (mColumns == null)
		{
			Session session = ((CassandraConnection) mConnection).getSession();

			Metadata m = session.getCluster().getMetadata();

			KeyspaceMetadata km = m.getKeyspace(((CassandraConnection) mConnection).getKeyspace());
			if (km == null)
			{
				return null;
			}

			TableMetadata tm = km.getTable(mTableName);
			if (tm == null)
			{
				return null;
			}

			ColumnMetadata kmd = null;
			// A TreeMap keys the columns by name, so the list comes back in name order, not in the
			// table's declared column order.
			SortedMap<String, Column> mColumnTable = new TreeMap<>();

			for (ColumnMetadata cm : tm.getColumns())
			{
				DataType columnType = cm.getType();

				Iterator<ColumnMetadata> i = tm.getPrimaryKey().iterator();

				boolean isKey = false;

				// Scans the primary key for a column with the same name and stops at the first
				// match. Both partition and clustering columns count as keys.
				while (i.hasNext() && !isKey)
				{
					kmd = i.next();
					isKey = (kmd == null ? false : kmd.getName().contentEquals(cm.getName()));
				}

				// Each column carries the mapped JDBC type plus the CQL type name. Types the
				// switch does not list map to Types.NULL.
				mColumnTable.put(cm.getName(), new Column(null, ((CassandraConnection) mConnection).getKeyspace(), mTableName, cm.getName(), null, -1, convertCassandraTypeToJDBC(columnType), columnType.getName().toString(), isKey, null, -1, 0, true));

			} // for
			mColumns = mColumnTable;

		} // if

		return mColumns.values();
	}

	/**
	 * @param aColumnName
	 *            column name of the column to return
	 * @return the column if it exists, null otherwise
	 */
	@Override
	public Column getColumn(String aColumnName)
	{
		// Unlike getColumnList, this reads the metadata fresh on every call and ignores the cache.
		Session session = ((CassandraConnection) mConnection).getSession();

		Metadata m = session.getCluster().getMetadata();

		KeyspaceMetadata km = m.getKeyspace(((CassandraConnection) mConnection).getKeyspace());
		if (km == null)
		{
			return null;
		}

		TableMetadata tm = km.getTable(mTableName);
		if (tm == null)
		{
			return null;
		}

		ColumnMetadata cm = tm.getColumn(aColumnName);
		if (cm == null)
		{
			return null;
		}

		DataType columnType = cm.getType();

		// The key flag is always false here, even for a primary-key column. Only getColumnList
		// reports key membership.
		return new Column(null, ((CassandraConnection) mConnection).getKeyspace(), mTableName, cm.getName(), null, -1, convertCassandraTypeToJDBC(columnType), columnType.getName().toString(), false, null, -1, 0, true);
	}

	/**
	 * Return <code>true</code> if this table is interdependent with the specified table. Two
	 * tables are cyclically interdependent if they have foreign key --> primary key constraints
	 * linking them together in both directions.
	 */
	@Override
	public boolean interdependentOn(String aFullyQualifiedTableName)
	{
		// no cyclical dependencies are tracked for Cassandra tables
		return false;
	}

	/**
	 * @return table name
	 */
	@Override
	public String getTableName()
	{
		return mTableName;
	}

	/**
	 * Our interpretation of the CQL Data Types of Cassandra to JDBC Types.
	 * Conversions are not 1-1 but are indicative.
	 * 
	 * @param aType 
	 *            the CQL Type
	 * @return Mapping to JDBC Type
	 */
	private int convertCassandraTypeToJDBC(DataType aType)
	{
		// Only the seven listed CQL type names are mapped. For example, "varchar" or "uuid" falls
		// to the default and gives Types.NULL.
		switch (aType.getName().toString().toUpperCase())
		{
			case "TEXT":
				return Types.VARCHAR;
			case "INT":
				return Types.INTEGER;
			case "BLOB":
				return Types.BLOB;
			case "DECIMAL":
				return Types.DECIMAL;
			case "BIGINT":
				return Types.BIGINT;
			case "DOUBLE":
				return Types.DOUBLE;
			case "TIMESTAMP":
				return Types.TIMESTAMP;
			default:
				return Types.NULL;
		}
	}

	/**
	 * @return true if this table has pxCommitDateTime column
	 */
	@Override
	public boolean hasCommitDateTime()
	{
		return mHasCommitDateTime;
	}

	@Override
	public boolean supportsPzInsKey() {
		return false;
	}

	/**
	 * Get the native, Cassandra metadata for this table.
	 * 
	 * @return native metadata for this table or {@code null} if a native metadata object could not be found.
	 */
	public TableMetadata getNativeMetadata()
	{
		Session session = ((CassandraConnection) mConnection).getSession();

		Metadata m = session.getCluster().getMetadata();

		KeyspaceMetadata km = m.getKeyspace(((CassandraConnection) mConnection).getKeyspace());
		if (km == null)
			return null;

		return km.getTable(mTableName);
	}
}
