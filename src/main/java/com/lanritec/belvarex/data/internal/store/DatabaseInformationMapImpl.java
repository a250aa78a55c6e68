/*
 * Caches one DataStoreInformation per data store, keyed by the lower-cased name and guarded by a
 * read-write lock. On a cache miss, getDataStoreInfo gets a connection: the caller's own, one from
 * the EngineDatabase's transaction store, or one from the connection broker. From it, lookupDBInfo
 * builds Couchbase, Cassandra or JDBC information, and returns the connection only if it borrowed
 * it. noteDBChange drops an entry so the next lookup rebuilds it from a live connection. dump and
 * getDBNameReportList walk the cached entries under the read lock and turn them into CSV lines or
 * report records.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabaseInformationMap;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraInformation;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseConnection;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseInformation;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaDatabaseNameReportDTO;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DatabaseInformationMapImpl implements DatabaseInformationMap
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseInformationMapImpl.java 207518 2016-08-10 00:44:17Z devuser2 $");

  /**
   * JDBC procedure-metadata result columns for the procedure schema and the procedure name.
   */
  public static final int JDBC_METADATA_PROCEDURE_SCHEMA_COLUMN = 2;
  public static final int JDBC_METADATA_PROCEDURE_NAME_COLUMN   = 3;
  public static final String STORED_PROCEDURE_MESSAGE = "Possible database configuration error, missing stored procedure(s): ";

  private static final LogHelper oLog = new LogHelper(DatabaseInformationMapImpl.class);

  private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
  /**
   * Keys are always lower case (see getDataStoreInfo and noteDBChange), so lookups ignore the case
   * of the name.
   */
  private final Map<String, DataStoreInformation> mMap = new HashMap<String, DataStoreInformation>();

  public static final boolean mHasNewUniqueIDProc = false;
  
  /**
   * Method to get the case scheme for the database.
   * @throws SQLException
   */
  private static IDatabaseInformation.IdentifierCase getCaseSchemeForDB(DatabaseDatabaseMetaData aDBMetaData)
                                                  throws SQLException {
    // Upper case is tested first. A driver that reports neither upper nor lower case is treated as
    // MIXED.
    if(aDBMetaData.storesUpperCaseIdentifiers()){
      return IDatabaseInformation.IdentifierCase.UPPER;
    }
    else if(aDBMetaData.storesLowerCaseIdentifiers()){
      return IDatabaseInformation.IdentifierCase.LOWER;
    }
    
    return IDatabaseInformation.IdentifierCase.MIXED;
  }
  
  /**
   * Returns the constant above, so the answer is always false.
   */
  public static boolean hasNewUniqueIDProc()
  {
    return mHasNewUniqueIDProc;
  }

  /**
   * Casts the map held by the data provider bridge, which assumes the bridge uses this
   * implementation.
   */
  public static DatabaseInformationMapImpl getDBInfoMap()
  {
    return (DatabaseInformationMapImpl) DataProviderBridge.get().getDatabaseInformationMap();
  }

  @Override
  public DatabaseInformationImpl get(String aDBName, DatabaseConnection aConnection, EngineDatabase aDB)
                              throws DatabaseException
  {
    // The information is looked up and cached before the type check. A Couchbase or Cassandra name
    // therefore stays cached even though this method rejects it.
    DataStoreInformation dataStoreInfo = getDataStoreInfo(aDBName, aConnection, aDB);
    if (dataStoreInfo instanceof DatabaseInformationImpl) {
      return (DatabaseInformationImpl) dataStoreInfo;
    }
    throw new IllegalArgumentException(aDBName + " does not name a relational database");
  }

  @Override
  public DataStoreInformation getDataStoreInfo(String aDBName, DatabaseConnection aConnection, EngineDatabase aDB)
    throws DatabaseException
  {
    // Turns off rule-message lookup for PRException while the lookup runs; the finally block puts
    // back the previous setting even if the lookup throws.
    boolean wasLookupUpRuleMessages = PRException.setLookUpRuleMessages(false);

    try
    {
      // For example, "MyDB" and "mydb" share one cache entry.
      String properlyCasedDBName = StringUtils.toLowerCase(null, aDBName);
      mLock.readLock().lock();
      DataStoreInformation info = mMap.get(properlyCasedDBName);
      mLock.readLock().unlock();

      // If two threads miss at the same time, each builds its own information. The later put
      // replaces the earlier one, and each thread returns what it built.
      if (info == null)
      {
        // The lookup runs without holding any lock, because it may open a connection and query
        // metadata.
        info = lookupDBInfo(properlyCasedDBName, (DatabaseConnectionImpl)aConnection, aDB);
        mLock.writeLock().lock();
        mMap.put(properlyCasedDBName, info);
        mLock.writeLock().unlock();
      }

      return info;
    }
    finally
    {
      PRException.setLookUpRuleMessages(wasLookupUpRuleMessages);
    }
  }

  private static DataStoreInformation lookupDBInfo(String aDBName, DatabaseConnectionImpl aConnection, EngineDatabase aDB)  throws DatabaseException
  {
    try
    {
      // Returns the caller's connection if one was given, and otherwise borrows one. The matching
      // returnConnection in the finally block only gives back a borrowed connection.
      DataStoreConnection connection = getConnection(aDBName, aConnection, aDB);
      try
      {
        // Non-JDBC stores are recognised by their connection class first. Their configuration is
        // still fetched from the JDBC connection manager.
        if (connection instanceof CouchbaseConnection)
          return new CouchbaseInformation(aDBName, "Couchbase", 
                  ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getDataStoreConfig(aDBName));
        if (connection instanceof CassandraConnection)
          return new CassandraInformation(aDBName, "Cassandra", 
                  ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getDataStoreConfig(aDBName));

        assert connection instanceof DatabaseConnection;
        return computeJdbcDatabaseInfo(aDBName, connection);
      }
      finally
      {
        returnConnection(aDBName, aConnection, connection, aDB);
      }
    }
    catch (SQLException ex)
    {
      // SQL failures become a database exception with code 30 that names the database.
      // ConnectionException is passed on unchanged.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                                                               "Problem retrieving database information for database " + aDBName,
                                                               aDBName, null, null);
    }
    catch (ConnectionException ex)
    {
      throw ex;
    }
  }

  private static DatabaseInformationImpl computeJdbcDatabaseInfo(String dbName, DataStoreConnection connection)
    throws SQLException, BadDatabaseDefinitionException, DatabaseException
  {
    try
    {
      // Store database information related parameters
      DatabaseDatabaseMetaData dbInfo = ((DatabaseConnectionImpl) connection).getMetaData(null);
      // Reads every metadata value before construction because the constructor takes them all at
      // once. The major and minor versions fall back to 0 when the driver cannot supply them.
      IDatabaseInformation.IdentifierCase identifierCase = getCaseSchemeForDB(dbInfo);
      String dbProductName            = dbInfo.getDatabaseProductName();
      String dbProductVersion         = dbInfo.getDatabaseProductVersion();
      String driverName               = dbInfo.getDriverName();
      String driverVersion            = dbInfo.getDriverVersion();
      int driverMajorVersion          = dbInfo.getDriverMajorVersion();
      int driverMinorVersion          = dbInfo.getDriverMinorVersion();
      boolean batchUpdates            = dbInfo.supportsBatchUpdates();
      String dbDelimiter              = dbInfo.getIdentifierQuoteString();

      int dbProductMajorVersion       = getDatabaseMajorVersion(dbInfo);
      int dbProductMinorVersion       = getDatabaseMinorVersion(dbInfo);
      int dbJDBCMajorVersion          = dbInfo.getJDBCMajorVersion();
      // A type set in the settings for this database overrides the product name, but only for
      // choosing the DBType. For example, a configured "Oracle" gives ORACLE (4), while the
      // driver's own product name is still stored as the product name.
      String configDbType             = DataStoreConfigurationUtils.getDBTypeFromPreferences(PREngineProvider.getExec().getSettings(), dbName);
      if (configDbType == null) {
        configDbType = dbProductName;
      }
      DatabaseInformationImpl.DBType currentDBType = DatabaseInformationImpl.getDBTypeEnumFromIntVal(DatabaseInformationImpl.parseDBTypeStringForInt(configDbType));
      DataStoreConfiguration dbConfig = ((JdbcConnectionManager) DataProviderBridge.get()
                                         .getConnectionManager(true, true, null)).getDataStoreConfig(dbName);
      DatabaseInformationImpl databaseInformationImpl =
        new DatabaseInformationImpl(dbName,
                                    identifierCase,
                                    batchUpdates,
                                    dbProductName,
                                    dbProductVersion,
                                    dbProductMajorVersion,
                                    dbProductMinorVersion,
                                    driverName,
                                    driverVersion,
                                    currentDBType,
                                    driverMajorVersion,
                                    driverMinorVersion,
                                    dbJDBCMajorVersion,
                                    dbDelimiter,
                                    dbConfig);

      // For SQL Server product names, the connection schema is only read when the major version is
      // above 8. For example, version 8 skips it and leaves the default from the superclass. Every
      // other product always has its schema read.
      if ((dbProductName.compareTo("MS SQL Server") != 0 && dbProductName.compareTo("Microsoft SQL Server") != 0) ||
          dbProductMajorVersion > 8 )
        databaseInformationImpl.setDefaultSchemaForConnection(SQLSelector.getSQLGenerator(databaseInformationImpl).getSchemaName((DatabaseConnectionImpl)connection));

      // Each generator query gets a new statement from the connection. The maximum encoded
      // character size is only read for Unicode databases.
      databaseInformationImpl.setUnicodeDatabase(SQLSelector.getSQLGenerator(databaseInformationImpl).isUnicodeDatabase(((DatabaseConnectionImpl)connection).createStatement()));

      if (databaseInformationImpl.isUnicodeDatabase())
        databaseInformationImpl.setMaxEncodedCharSize(SQLSelector.getSQLGenerator(databaseInformationImpl).getMaxEncodedCharSize(((DatabaseConnectionImpl)connection).createStatement()));

      // Each limit is 0 when the driver cannot supply it, which matches what JDBC itself returns
      // when there is no limit or the limit is unknown.
      databaseInformationImpl.setMaxColumnsInTable(getMaxColumnsInTable(dbInfo));
      databaseInformationImpl.setMaxRowSize(getMaxRowSize(dbInfo));
      databaseInformationImpl.setMaxConnections(getMaxConnections(dbInfo));
      return databaseInformationImpl;
    }
    catch (AbstractMethodError e)
    {
      // Drivers that do not implement a newer JDBC metadata method throw AbstractMethodError. It
      // is turned into a DatabaseException here so it does not reach callers as an Error.
      throw new DatabaseException(e, "Problem reading database metadata for database " + dbName);
    }
  }

  private static void returnConnection(String dbName, DataStoreConnection existingConnection, DataStoreConnection actualConnection, EngineDatabase db)
    throws DatabaseException
  {
    // A connection the caller passed in is left open. A borrowed one goes back to wherever
    // getConnection got it: the transaction store if db was given, and otherwise the broker.
    if (existingConnection == null)
    {
      if (db != null)
      {
        ((Transaction)db.getConnectionStore()).returnDataStoreConnection(actualConnection, dbName);
      }
      else
      {
        DataProviderBridge.get().getConnectionBroker(true, true, null).returnConnection(actualConnection);
      }
    }
  }

  private static DataStoreConnection getConnection(String dbName, DataStoreConnection existingConnection, EngineDatabase db)
    throws DatabaseException
  {
    DataStoreConnection connection = existingConnection;
    if (connection == null)
    {
      if (db != null)
      {
        // With an EngineDatabase, the connection comes from its transaction store, so the lookup
        // shares that store's connection.
        connection = ((Transaction)db.getConnectionStore()).getDataStoreConnection(dbName);
      }
      else
      {
        // Without one, the broker supplies a connection for the current thread with auto-commit
        // off.
        connection = DataProviderBridge.get().getConnectionBroker(true, true, null).getDataStoreConnection(dbName, ((IPRThread) ThreadContainer.get()), false);
      }
    }
    return connection;
  }

  static String stripStoredProcedureVersion(String aStoredProcedure)
  {
    // Cuts at the last semicolon. "PROC;1" becomes "PROC", "A;B;2" becomes "A;B", and a name with
    // no semicolon is returned unchanged.
    int strippoint = aStoredProcedure.lastIndexOf(';');
    if (strippoint >= 0)
      return aStoredProcedure.substring(0, strippoint);

    return aStoredProcedure;
  }

  public void noteDBChange(String aDBName)
  {
    // Lower-cases the name the same way getDataStoreInfo does, so any spelling of the name removes
    // the same entry.
    mLock.writeLock().lock();
    try
    {
      String lowerCaseDBName = StringUtils.toLowerCase(null, aDBName);
      mMap.remove(lowerCaseDBName);
    }
    finally
    {
      mLock.writeLock().unlock();
    }
  }

  /**
   * Tries to get the Database's major version.
   *
   * @param aDbInfo DatabaseMetaData object
   * @return major version of the database, 0 if call not supported.
   * @throws SQLException
   */
  private static int getDatabaseMajorVersion(DatabaseDatabaseMetaData aDbInfo) throws SQLException
  {
    // UnsupportedOperationException is ignored without logging, and SQLException is logged at
    // debug level. Both leave the result at 0, so nothing is actually thrown despite the throws
    // clause. The other metadata helpers below follow the same pattern.
    int version = 0;
    try
    {
      version = aDbInfo.getDatabaseMajorVersion();
    }
    catch (UnsupportedOperationException e)
    {
    }
    catch (SQLException e)
    {
      oLog.debug("SQLException caught in getDatabaseMajorVersion. Returning version as 0");
    }
    return version;
  }

  /**
   * Tries to get the max columns in table.
   *
   * @param aDbInfo DatabaseMetaData object
   * @return max columns in a table, 0 if call not supported.
   * @throws SQLException
   */
  private static int getMaxColumnsInTable(DatabaseDatabaseMetaData aDbInfo) throws SQLException
  {
    int maxColumns = 0;
    try
    {
      // 0 can mean the driver has no limit, the limit is unknown, or the call failed.
      maxColumns = aDbInfo.getMaxColumnsInTable();
    }
    catch (UnsupportedOperationException e)
    {
    }
    catch (SQLException e)
    {
      oLog.debug("SQLException caught in getMaxColumnsInTable. Returning max columns as 0");
    }
    return maxColumns;
  }

  /**
   * Tries to get the max row size.
   *
   * @param aDbInfo DatabaseMetaData object
   * @return max row size, 0 if call not supported.
   * @throws SQLException
   */
  private static int getMaxRowSize(DatabaseDatabaseMetaData aDbInfo) throws SQLException
  {
    int maxRowSize = 0;
    try
    {
      // 0 covers no limit, unknown, or a failed call alike.
      maxRowSize = aDbInfo.getMaxRowSize();
    }
    catch (UnsupportedOperationException e)
    {
    }
    catch (SQLException e)
    {
      oLog.debug("SQLException caught in getMaxRowSize. Returning maxRowSize as 0");
    }
    return maxRowSize;
  }

  /**
   * Tries to get the max connection count.
   *
   * @param aDbInfo DatabaseMetaData object
   * @return max connection count, 0 if call not supported.
   * @throws SQLException
   */
  private static int getMaxConnections(DatabaseDatabaseMetaData aDbInfo) throws SQLException
  {
    int maxConnections = 0;
    try
    {
      // Stored with setMaxConnections; 0 covers no limit, unknown, or a failed call.
      maxConnections = aDbInfo.getMaxConnections();
    }
    catch (UnsupportedOperationException e)
    {
    }
    catch (SQLException e)
    {
      oLog.debug("SQLException caught in getMaxConnections. Returning max connections as 0");
    }
    return maxConnections;
  }

  /**
   * Tries to get the Database's minor version.
   *
   * @param aDbInfo DatabaseMetaData object
   * @return minor version of the database, 0 if call not supported.
   * @throws SQLException
   */
  private static int getDatabaseMinorVersion(DatabaseDatabaseMetaData aDbInfo) throws SQLException
  {
    int version = 0;
    try
    {
      // Falls back to 0 the same way the major version does.
      version = aDbInfo.getDatabaseMinorVersion();
    }
    catch (UnsupportedOperationException e)
    {
    }
    catch (SQLException e)
    {
      oLog.debug("SQLException caught in getDatabaseMinorVersion. Returning version as 0");
    }
    return version;
  }

  /**
   * Dump information about all known databases to given print writer.  Lock
   * map while doing to prevent data from changing.
   */
  @Override
  public void dump(PrintWriter aWriter)
  {
    // The header's column order must match the fields written by dumpDBInfo.
    aWriter.println("Database,Product Name,Product Version,Driver Name,Driver Version,Driver Major Version,Driver Minor Version,Stores Identifiers in Upper Case?");

    mLock.readLock().lock();
    try
    {
      // Holding the read lock blocks inserts and noteDBChange until every line has been written.
      Iterator entryIter = mMap.entrySet().iterator();
      while (entryIter.hasNext())
      {
        Map.Entry entry = (Map.Entry)entryIter.next();
        String name = (String)entry.getKey();
        // Each cached value is cast to the JDBC type, so every entry is expected to be relational.
        DatabaseInformationImpl info = (DatabaseInformationImpl)entry.getValue();

        dumpDBInfo(aWriter, name, info);
      }
    }
    finally
    {
      mLock.readLock().unlock();
    }
  }

  int getDatabaseType()
  {
    // Always 0, which is GENERIC's id.
    return 0;
  }

  /**
   * Returns the list of database names that can be used to generate the CSV report.
   * @return  List of {@link PegaDatabaseNameReportDTO} objects
   */
  @Override
  public List<PegaDatabaseNameReportDTO> getDBNameReportList()
  {
    // Builds a new list from the entries under the read lock, so the caller can use the list after
    // the lock is released.
    List<PegaDatabaseNameReportDTO> list = new ArrayList<PegaDatabaseNameReportDTO>();

    mLock.readLock().lock();
    try {
      for (Map.Entry<String, DataStoreInformation> entry : mMap.entrySet()){
        fillDBInfo(list, entry.getKey(), (DatabaseInformationImpl)entry.getValue());
      }

    } finally {
      mLock.readLock().unlock();
    }

    return list;
  }

  private void fillDBInfo(List<PegaDatabaseNameReportDTO> list, String aName, DatabaseInformationImpl aInfo) {
    PegaDatabaseNameReportDTO dbNameReportDTO = new PegaDatabaseNameReportDTO();

    // Text fields are CSV-escaped before they are stored; the two driver version numbers are
    // stored as plain ints.
    dbNameReportDTO.setDatabaseName(StringUtils.getEscapedCSVEntry(aName));
    dbNameReportDTO.setDriverMajorVersion(aInfo.getDriverMajorVersion());
    dbNameReportDTO.setDriverMinorVersion(aInfo.getDriverMinorVersion());
    dbNameReportDTO.setDriverName(StringUtils.getEscapedCSVEntry(aInfo.getDriverName()));
    dbNameReportDTO.setDriverVersion(StringUtils.getEscapedCSVEntry(aInfo.getDriverVersion()));
    dbNameReportDTO.setProductName(StringUtils.getEscapedCSVEntry(aInfo.getProductName()));
    dbNameReportDTO.setProductVersion(StringUtils.getEscapedCSVEntry(aInfo.getProductVersion()));
    // Only UPPER counts as true here, so LOWER and MIXED both report false.
    dbNameReportDTO.setStoresIdentifiersInUpperCase(aInfo.getIdentifierCase() == IDatabaseInformation.IdentifierCase.UPPER);

    list.add(dbNameReportDTO);
  }

  /**
   * Write a line of database information to a print writer
   */
  private static void dumpDBInfo(PrintWriter aWriter, String aName, DatabaseInformationImpl aInfo)
  {
    // The key is written as it is, already lower case. The text fields after it go through CSV
    // escaping, and the last column is printed as true or false.
    aWriter.print(aName);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(aInfo.getProductName(), aWriter);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(aInfo.getProductVersion(), aWriter);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(aInfo.getDriverName(), aWriter);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(aInfo.getDriverVersion(), aWriter);
    aWriter.print(",");
    aWriter.print(aInfo.getDriverMajorVersion());
    aWriter.print(",");
    aWriter.print(aInfo.getDriverMinorVersion());
    aWriter.print(",");
    aWriter.print(aInfo.getIdentifierCase() == IDatabaseInformation.IdentifierCase.UPPER);
    aWriter.println();
  }
}
