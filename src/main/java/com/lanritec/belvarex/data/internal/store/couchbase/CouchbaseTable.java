package com.lanritec.belvarex.data.internal.store.couchbase;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class CouchbaseTable extends DataStoreTable
{
  /**
   * Version info for this class
   */
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register( "$Id$" );

  /**
   * Logger to use
   */
  private final static LogHelper oLog = new LogHelper(CouchbaseTable.class);

  private String mBucketName;
  /**
   * Kept as the raw string from the definition page; no parsing or range check happens here, and
   * it may be null.
   */
  private String mTTL;

  /**
   * Constructor that sets the db name and specific bucket and leaves all attributes unset.
   *
   * @param aDBDefPage The DBDefinition PageType holding information about the connection defintion
   *
   * @param aBucketName The bucket name
   */
  public CouchbaseTable( ClipboardPage aDBDefPage, String aBucketName)
  {
    // The clipboard page must be non-null; its pyDatabaseName becomes the table's database name
    // and its pyTTL is read once here.
    super(aDBDefPage.getString("pyDatabaseName"));
    mBucketName = aBucketName;
    mTTL = aDBDefPage.getString("pyTTL");
  }

  /**
   * Method to indicate if a table is the base table i.e. not a view.
   *
   * @param aDb The EngineDatabase to run under
   *
   * @return return true if it is a base table
   */
  @Override
  public boolean isBaseTable(EngineDatabase aDb) throws DatabaseException
  {
    return false;
  }

  /**
   * The DBName for the table.
   * For CouchbaseMobile the aIsReportDb is not being considered.
   *
   * {@inheritDoc}
   */
  @Override
  public String getDBName(boolean aIsReportDb)
  {
    // The report-database flag is ignored, so both values give the same name.
    return getDBName();
  }

  /**
   *  Exception if called for CouchbaseMobile.
   *
   * {@inheritDoc}
   */
  @Override
  public String getSchemaName(boolean aOnlyCheckTableConfig)
  {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSchemaNameForTable(boolean aOnlyCheckTableConfig) throws DatabaseException
  {
    // Null, unlike getSchemaName(boolean), which throws; callers of the two variants see different
    // behaviour.
    return null;
  }

  /**
   * For CouchbaseMobile returns blank
   * {@inheritDoc}
   */
  @Override
  public String getCatalogName()
  {
    // Empty rather than null, so callers joining catalog and table names get no "null" text.
    return "";
  }

  /**
   * The Schema name for the table.
   *
   *
   */
  @Override
  public String getSchemaName()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSchemaNameForTable() throws DatabaseException
  {
    return null;
  }

  /**
   * The name of the table in the data store.
   */
  @Override
  public String getTableName()
  {
    return mBucketName;
  }

  /**
   * For CouchbaseMobile returns table name
   *
   * {@inheritDoc}
   */
  @Override
  public String getFullyQualifiedTableName()
  {
    // No schema or catalog prefix exists, so the fully qualified name is just the bucket name.
    return mBucketName;
  }

  /**
   *  Exception if called for CouchbaseMobile.
   *
   * {@inheritDoc}
   */
  @Override
  public String getTableType()
  {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  /**
   *  Exception if called for CouchbaseMobile.
   *
   * {@inheritDoc}
   */
  @Override
  public boolean isTable() throws ConfigurationException, DatabaseException
  {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  /**
   *  Exception if called for CouchbaseMobile.
   *
   * {@inheritDoc}
   */
  @Override
  public boolean isView() throws ConfigurationException, DatabaseException
  {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  /**
   *  CouchbaseMobile table never have streams
   *
   * {@inheritDoc}
   */
  @Override
  public boolean hasStream() throws ConfigurationException, DatabaseException
  {
    return false;
  }

  public String getTTL()
  {
    return mTTL;
  }
}
