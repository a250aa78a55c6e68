package com.lanritec.belvarex.data.internal.store.couchbase;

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
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedMap;

/**
 * Info about a CouchbaseTable
 */
public class CouchbaseTableInformation implements DataStoreTableInformation
{
  /**
   * version info for this class
   */
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register( "$Id:$" );

  /*
   * Tracer for this class
   */
  private static final LogHelper oLog = new LogHelper(CouchbaseTableInformation.class);

  /**
   * The table name
   */
  private String mBucketName;

  /**
   * table key
   */
  private DataStoreTableKey mTableKey;

  /**
   * The database
   */
  private EngineDatabase mDB;

  /**
   * The connection
   */
  private DataStoreConnection mConnection;

  /**
   * A list of columns in this table.
   */
  private SortedMap mColumns = null;

  /**
   * Constructor
   *
   * @param aTableKey
   *      	The table
   *
   * @param aBucketName
   *      The table/bucket
   *
   * @param aDB
   *      The database
   */
  public CouchbaseTableInformation( String aBucketName, DataStoreTableKey aTableKey, EngineDatabase aDB )
      throws DatabaseException
  {
    mBucketName = aBucketName;
    mTableKey = aTableKey;
    mDB = aDB;
    // Acquires the connection at construction, so building this object can throw DatabaseException
    // if the broker cannot supply one.
    mConnection = DatabaseImpl.getConnectionBroker().getDataStoreConnection(aTableKey.getDBName(), mDB.getThread(), false );

  }

  /**
   * Returns true if this is a view.
   */
  @Override
  public boolean isView()
  {
    return false;
  }

  /**
   * Returns true if this is a base table
   */
  @Override
  public boolean isTable()
  {
    return false;
  }

  /**
   * Indicates if the table is external
   */
  @Override
  public boolean isExternal()
  {
    return false;
  }

  /**
   * Returns true if the table has stream
   */
  @Override
  public boolean hasStream()
  {
    return false;
  }

  /**
   * Returns true if the table has deleted column
   */
  @Override
  public boolean hasDeletedColumn()
  {
    return false;
  }

  /**
   * Stream type is not applicable; always throws.
   */
  @Override
  public int getStreamType()
  {
    throw new IllegalStateException();
  }

  /**
   * Returns table key
   */
  @Override
  public DataStoreTableKey getKey()
  {
    return mTableKey;
  }

  /**
   * Returns table name
   */
  @Override
  public String getTableName()
  {
    return mBucketName;
  }

  /**
   * Returns identifier case for this data source
   */
  @Override
  public IDatabaseInformation.IdentifierCase getIdentifierCase()
  {
    // Mixed case means identifiers are used as given, with no upper- or lower-case folding.
    return IDatabaseInformation.IdentifierCase.MIXED;
  }

  /**
   * Information you can get back from the catalog itself
   *
   * @return - a DatabaseInformation object for information about the database
   */
  @Override
  public DataStoreInformation getDBInfo()
  {
    // Returns null when the lookup fails; the exception is logged, not rethrown, so callers must
    // handle null.
    DataStoreInformation dataStoreInfo = null;
    try
    {
      dataStoreInfo = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(mTableKey.getDBName(),null, mDB);
    }
    catch (DatabaseException Ex)
    {
      oLog.error("failed to get DataStoreInformation ",Ex);
    }

    return dataStoreInfo;
  }

  /**
   * Returns the columns of this table.
   *
   * @return an empty collection
   */
  @Override
  public Collection<Column> getColumnList()
  {
    // There is no fixed schema, so no columns are listed, yet getColumn below still answers for
    // any name.
    return Collections.<Column>emptySet();
  }

  /**
   * Return a column for aColumnName.
   *
   * @param aColumnName
   *      The column name to look up
   */
  @Override
  public Column getColumn( String aColumnName )
  {
    // Builds a fresh VARCHAR column description for whatever name is asked, so no lookup can fail;
    // the -1 values mark size fields that are not set.
    return new Column((String) null, (String) null,
        mTableKey.getTableName(), aColumnName, (com.lanritec.belvarex.priv.database.DatabaseStateToken) null, -1,
        Types.VARCHAR, "VARCHAR", false, (String) null, -1, 0, true);
  }

  /**
   *
   * Couchbase bucket have no tenant ID
   */
  @Override
  public boolean hasTenantId()
  {
    return false;
  }

  /**
   * Returns database type
   */
  @Override
  public DatabaseType getDBType()
  {
    return DatabaseInformationImpl.DBType.COUCHBASE;
  }

  /**
   * For Couchbase bucket always return false
   */
  @Override
  public boolean interdependentOn( String fullyQualifiedTableName )
  {
    return false;
  }

  @Override
  public boolean hasCommitDateTime()
  {
    return false;
  }

  @Override
  public boolean supportsPzInsKey() {
    return true;
  }
}
