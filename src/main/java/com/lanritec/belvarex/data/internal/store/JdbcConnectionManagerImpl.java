/*
 * Resolves database names to relational definitions and hands out JDBC connections for them.
 * getDataStoreConfig loads a definition from the settings the first time a name is asked for and
 * registers data-source definitions with DataSourceManager. registerDB and unregisterDB replace or
 * drop definitions and close the pools tied to them. connect chooses the identity and user, takes
 * a raw connection from a data source or an internal pool, records the outcome for
 * getFailoverCause, and lease stores it under a fresh id in mLeased. returnConnection removes that
 * entry, rolls back open work and closes the pooled connection, and cleanupConnectionsForThread
 * returns whatever a thread still holds.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.ConnectionInformation;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's JDBC connection manager: it reads the definitions of the relational databases from
 * the engine's settings (database/databases/NAME/url, userName, password, ..., or a data source
 * name) and from the Data-Admin-DB-Name instances registered with it, keeps a connection pool for
 * each physical database (JdbcDataSourcePool, or the application server's data source through
 * DataSourceManager), and keeps track of every connection it has handed out until it comes back.
 */
public class JdbcConnectionManagerImpl implements JdbcConnectionManager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(JdbcConnectionManagerImpl.class);

  /**
   * Holds both the base table settings read by readSettings and the per-database settings that
   * loadFromSettings builds definitions from.
   */
  private final Settings mSettings;
  /**
   * Definitions by database name. getDataStoreConfig locks on this object while it loads a missing
   * definition.
   */
  private final DatabaseConfigurationMap mConfigMap = new DatabaseConfigurationMap();
  /**
   * One pool per data source identity, for the connections that are not obtained from an
   * application server data source.
   */
  private final JdbcDataSourcePool mPools = new JdbcDataSourcePool();
  /** The connections handed out and not yet returned, by the id of their pooled connection. */
  private final Map<Long, DatabaseConnectionImpl> mLeased = new ConcurrentHashMap<Long, DatabaseConnectionImpl>();
  /**
   * The last connect failure per lower-cased database name. A later successful connect to that
   * name clears it.
   */
  private final Map<String, SQLException> mFailoverCauses = new ConcurrentHashMap<String, SQLException>();
  /**
   * incrementAndGet makes the first id 1, and each later lease gets the next number for the
   * lifetime of this manager.
   */
  private final AtomicLong mNextConnectionID = new AtomicLong();

  /**
   * These fields are volatile so that values reread by onEvent become visible to other threads
   * without locking.
   */
  private volatile String mBaseTable;
  private volatile String mBaseTableCatalog;
  private volatile String mBaseTableSchema;
  private volatile boolean mFailoverSupportEnabled;

  public JdbcConnectionManagerImpl(Settings aSettings)
  {
    mSettings = aSettings;
    // The settings are read here so the base table getters have values before any settings event
    // arrives.
    readSettings();
  }

  private void readSettings()
  {
    // A missing table name falls back to the constant default. A missing catalog or schema stays
    // null, and a null schema makes getBaseTableSchema ask the base database for its default.
    mBaseTable = mSettings.getSetting("database/basetable/name", ConnectionManagerConstantsImpl.sDefaultBaseTableName);
    mBaseTableCatalog = mSettings.getSetting("database/basetable/catalog", null);
    mBaseTableSchema = mSettings.getSetting("database/basetable/schema", null);
    mFailoverSupportEnabled = mSettings.getAsBoolean("database/failoversupportenabled", false);
  }

  //==================================================================================================
  //  Database definitions

  /**
   * Whether a relational database of that name is defined: registered with this manager, or
   * defined in the settings with a URL or a data source name (not a Cassandra or Couchbase store).
   */
  public boolean knowsDbName(String aDBName)
  {
    if (aDBName == null)
      return false;
    try
    {
      // Looking up the definition can load it from the settings. A Cassandra or Couchbase name
      // makes loadFromSettings throw, and that ends here as false.
      DataStoreType type = getDataStoreConfig(aDBName).getType();
      return type == DataStoreType.RDBMS_VIA_URL || type == DataStoreType.RDBMS_VIA_DATA_SOURCE;
    }
    catch (BadDatabaseDefinitionException e)
    {
      return false;
    }
  }

  @Override
  public DataStoreConfiguration getDataStoreConfig(String aDatabaseName) throws BadDatabaseDefinitionException
  {
    // The name is lower-cased so that different spellings of one name share a definition.
    String name = StringUtils.toLowerCase(null, aDatabaseName);
    // The unlocked check keeps known names off the lock. The second check under the lock stops two
    // threads from both loading and registering the same new name.
    if (!mConfigMap.getConfiguredDatabases().contains(name))
    {
      synchronized (mConfigMap)
      {
        if (!mConfigMap.getConfiguredDatabases().contains(name))
          loadFromSettings(name);
      }
    }
    return mConfigMap.getDBConfig(name);
  }

  /** Builds the definition of a database from the settings database/databases/NAME/... */
  private void loadFromSettings(String aDBName) throws BadDatabaseDefinitionException
  {
    // Non-relational stores are refused before anything is built. Because such names are never
    // stored, every later lookup reads the settings and throws again.
    String type = DataStoreConfigurationUtils.getTypeFromPreferences(mSettings, aDBName);
    if ("CASSANDRA".equals(type) || "COUCHBASE".equals(type))
      throw new BadDatabaseDefinitionException(aDBName, "The database is a " + type + " store, which the classic connection broker serves");
    DatabaseConfigurationImpl config = new DatabaseConfigurationBuilderFromSettings(aDBName).setSettings(mSettings).build();
    // The data source is registered before the definition is stored, so a failure here leaves no
    // definition in the map and the next lookup tries again.
    if (config.getType() == DataStoreType.RDBMS_VIA_DATA_SOURCE)
    {
      try
      {
        DataSourceManager.getInstance().registerDatabase(config.getName(), config.getJNDIName(), config.getUserName(),
          config.getPassword(), config.getJDBCProperties(), true);
      }
      catch (ConfigurationException e)
      {
        throw new BadDatabaseDefinitionException(aDBName, "The data source " + config.getJNDIName() + " could not be obtained", e.getMessage());
      }
    }
    mConfigMap.setDBConfig(config);
    oLog.infoForced("Database %s defined from the settings: %s", aDBName, config);
  }

  @Override
  @Deprecated
  public DatabaseConfiguration getDBConfig(String aDBName) throws BadDatabaseDefinitionException
  {
    // getDataStoreConfig may load the definition first. A definition that is not a
    // DatabaseConfiguration is refused.
    DataStoreConfiguration config = getDataStoreConfig(aDBName);
    if (!(config instanceof DatabaseConfiguration))
      throw new BadDatabaseDefinitionException(aDBName, "The database is not a relational database");
    return (DatabaseConfiguration) config;
  }

  @Override
  public DataStoreType getDataStoreTypeForConfig(String aDatabaseName) throws BadDatabaseDefinitionException
  {
    return getDataStoreConfig(aDatabaseName).getType();
  }

  @Override
  public List<DataStoreConfiguration> getSharedDataStoreConfigs(DataSourceIdentity aIdentity)
  {
    return mConfigMap.getSharedDataStoreConfigs(aIdentity);
  }

  @Override
  public Collection getDBDefs()
  {
    return mConfigMap.getDBDefs();
  }

  @Override
  public ArrayList getDatabaseNames()
  {
    return mConfigMap.getDatabaseNames();
  }

  @Override
  public boolean areSameDatabase(String aName1, String aName2)
  {
    if (aName1 == null || aName2 == null)
      return false;
    // Names equal apart from case match without any lookup. Otherwise two names match when their
    // definitions point at the same data source identity, and an undefined name never matches.
    if (aName1.equalsIgnoreCase(aName2))
      return true;
    try
    {
      DataSourceIdentity id1 = getDataStoreConfig(aName1).getDataSourceIdentity();
      return id1 != null && id1.equals(getDataStoreConfig(aName2).getDataSourceIdentity());
    }
    catch (BadDatabaseDefinitionException e)
    {
      return false;
    }
  }

  /**
   * Registers (or registers again) the database of a Data-Admin-DB-Name instance: its definition
   * replaces the one held, and the connections of the old definition are dropped.
   */
  @Override
  public void registerDB(ClipboardPage aConnectionPage, IPRThread aThread) throws ConfigurationException
  {
    String name = aConnectionPage.getString("pyRWDatabase");
    // The old pools are closed before the new definition is stored, so later requests open
    // connections under the new definition.
    removeConnectionsForDB(name);
    mConfigMap.setDBConfig(aConnectionPage, mSettings, DataSourceManager.getInstance());
  }

  @Override
  public void unregisterDB(String aDBName)
  {
    removeConnectionsForDB(aDBName);
    mConfigMap.removeDBConfig(aDBName, mSettings);
  }

  /**
   * Closes the pool of the database's connections (the idle ones at once, the leased ones when
   * they come back), so that the next request connects anew. Data source connections are the
   * application server's and stay.
   */
  @Override
  public void removeConnectionsForDB(String aDBName)
  {
    // A null or undefined name is ignored, so removing connections for an unknown database has no
    // effect.
    if (aDBName == null)
      return;
    DataStoreConfiguration config;
    try
    {
      config = mConfigMap.getDBConfig(aDBName);
    }
    catch (BadDatabaseDefinitionException e)
    {
      return;
    }
    // The main, administrative and read-only identities each have a pool of their own, and each is
    // closed separately. A failure is logged and does not stop the others.
    for (DataSourceIdentity identity : identitiesOf(config))
    {
      try
      {
        mPools.close(identity);
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close the connection pool of database " + aDBName, e);
      }
    }
  }

  private static List<DataSourceIdentity> identitiesOf(DataStoreConfiguration aConfig)
  {
    List<DataSourceIdentity> ids = new ArrayList<DataSourceIdentity>();
    // The main identity always comes first. The administrative and read-only identities are added
    // only for relational definitions that name them.
    ids.add(aConfig.getDataSourceIdentity());
    if (aConfig instanceof DatabaseConfigurationImpl)
    {
      DatabaseConfigurationImpl dbConfig = (DatabaseConfigurationImpl) aConfig;
      if (dbConfig.getAdminDataSourceIdentity() != null)
        ids.add(dbConfig.getAdminDataSourceIdentity());
      if (dbConfig.getReadOnlyDataSourceIdentity() != null)
        ids.add(dbConfig.getReadOnlyDataSourceIdentity());
    }
    return ids;
  }

  //==================================================================================================
  //  Connections

  @Override
  @Deprecated
  public DatabaseConnectionImpl getConnection(String aDBName, IPRThread aThread, boolean aReservedConnectionOnly) throws DatabaseException
  {
    // Forwards with both flags false, and aReservedConnectionOnly is not passed on.
    return getConnection(aDBName, aThread, false, false);
  }

  @Override
  public DatabaseConnectionImpl getConnection(String aDbName, IPRThread aThread, boolean aForUpdate, boolean aCheckOnly) throws DatabaseException
  {
    // connect always returns a DatabaseConnectionImpl, and this cast relies on that.
    return (DatabaseConnectionImpl) getDataStoreConnection(aDbName, aThread, aForUpdate, aCheckOnly, false);
  }

  @Override
  public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aForUpdate, boolean aCheckOnly) throws DatabaseException
  {
    return getDataStoreConnection(aDbName, aThread, aForUpdate, aCheckOnly, false);
  }

  /**
   * A connection of the database. aCheckOnly (a check that the database is there) and
   * aCheckForSchemaConsistency take the same connection as any other request.
   */
  @Override
  public DataStoreConnection getDataStoreConnection(String aDbName, IPRThread aThread, boolean aForUpdate, boolean aCheckOnly,
                                                    boolean aCheckForSchemaConsistency) throws DatabaseException
  {
    return connect(aDbName, aThread, false, false);
  }

  /**
   * A connection of the database for the thread: with the administrative user when aAdmin (the
   * user of the definition when it names no administrative one), with the read-only user when
   * aReadOnly and the definition names one.
   */
  public DatabaseConnectionImpl connect(String aDbName, IPRThread aThread, boolean aAdmin, boolean aReadOnly) throws DatabaseException
  {
    // Throws BadDatabaseDefinitionException for an undefined name, a refused store or a definition
    // that is not relational.
    DataStoreConfiguration config = getDataStoreConfig(aDbName);
    if (!(config instanceof DatabaseConfigurationImpl))
      throw new BadDatabaseDefinitionException(aDbName, "The database is not a relational database");
    DatabaseConfigurationImpl dbConfig = (DatabaseConfigurationImpl) config;

    DataSourceIdentity identity = dbConfig.getDataSourceIdentity();
    String user = dbConfig.getUserName();
    String password = dbConfig.getPassword();
    // Admin is tested first, so with both flags set the administrative identity wins. A flag whose
    // identity the definition lacks keeps the main identity and user, for example aReadOnly with
    // no read-only user.
    if (aAdmin && dbConfig.getAdminDataSourceIdentity() != null)
    {
      identity = dbConfig.getAdminDataSourceIdentity();
      user = dbConfig.getAdminUserName();
      password = dbConfig.getAdminPassword();
    }
    else if (aReadOnly && dbConfig.getReadOnlyDataSourceIdentity() != null)
    {
      identity = dbConfig.getReadOnlyDataSourceIdentity();
      user = dbConfig.getReadOnlyUserName();
      password = dbConfig.getReadOnlyPassword();
    }

    Connection raw;
    try
    {
      // The type of the chosen identity decides the source, so the administrative or read-only
      // identity may be served differently from the main one.
      if (identity.getType() == DataStoreType.RDBMS_VIA_DATA_SOURCE)
        raw = DataSourceManager.getInstance().getConnection(identity);
      else
        raw = mPools.getConnection(identity, password, dbConfig.getJDBCProperties(), dbConfig.definedMaxConnectionCount());
      // Success clears the recorded failure and failure records it before rethrowing.
      // getFailoverCause therefore reports the latest failure until a later connect succeeds.
      mFailoverCauses.remove(StringUtils.toLowerCase(null, aDbName));
    }
    catch (SQLException e)
    {
      mFailoverCauses.put(StringUtils.toLowerCase(null, aDbName), e);
      throw new DatabaseException(e, "Unable to obtain a connection to database " + aDbName);
    }
    // The lease is recorded under the definition's name rather than the argument as given.
    return lease(raw, config.getName(), user, identity, aThread);
  }

  @Override
  public DatabaseConnectionImpl getDataSourceNameConnection(String aJNDIName, String aLogin, String aPassword, String aDbName) throws DatabaseException
  {
    try
    {
      Connection raw = DataSourceManager.getInstance().getConnection(aJNDIName, aLogin, aPassword);
      // The lease has no thread, so cleanup for a given thread never returns it, and the caller
      // must return it itself.
      return lease(raw, aDbName, aLogin, new DataSourceIdentity(DataStoreType.RDBMS_VIA_DATA_SOURCE, aJNDIName, null, aLogin, null), null);
    }
    catch (SQLException e)
    {
      throw new DatabaseException(e, "Unable to obtain a connection from data source " + aJNDIName);
    }
  }

  @Override
  @Deprecated
  public DatabaseConnectionImpl getJDBCUrlConnection(String aUrl, String aLogin, String aPassword, String aDbName, IPRThread aThread) throws DatabaseException
  {
    DataSourceIdentity identity = new DataSourceIdentity(DataStoreType.RDBMS_VIA_URL, null, aUrl, aLogin, null);
    try
    {
      // No JDBC properties are passed, and the maximum connection count is 0.
      return lease(mPools.getConnection(identity, aPassword, null, 0), aDbName, aLogin, identity, aThread);
    }
    catch (SQLException e)
    {
      throw new DatabaseException(e, "Unable to obtain a connection to " + aUrl);
    }
  }

  private DatabaseConnectionImpl lease(Connection aRaw, String aDBName, String aUser, DataSourceIdentity aIdentity, IPRThread aThread)
  {
    // Every lease gets a fresh id. That id is the key in mLeased and the string that
    // findConnection parses.
    PooledConnection pooled = new PooledConnection(aRaw, mNextConnectionID.incrementAndGet(), aIdentity);
    DatabaseConnectionImpl conn = new DatabaseConnectionImpl(pooled, aDBName);
    // bindState records the thread, which cleanupConnectionsForThread compares by identity.
    conn.bindState(conn.getDBName(), aRaw, aUser, aIdentity, aThread, false, false);
    // The connection is recorded before it is handed out, so it counts as leased until
    // returnConnection removes it.
    mLeased.put(pooled.getConnectionId(), conn);
    return conn;
  }

  /** Hands a connection back to its pool; its transaction, if one is open, is rolled back. */
  @Override
  public void returnConnection(Object aConnection)
  {
    if (!(aConnection instanceof DatabaseConnectionImpl))
      throw new IllegalArgumentException("Not a connection of the JDBC connection manager: " + aConnection);
    DatabaseConnectionImpl conn = (DatabaseConnectionImpl) aConnection;
    PooledConnection pooled = (PooledConnection) conn.connectionFromComponent();
    // Removal is the guard. ConcurrentHashMap.remove returns the entry to only one caller, so even
    // concurrent returns roll back and close a connection at most once.
    if (pooled == null || mLeased.remove(pooled.getConnectionId()) == null)
      return;   // returned already
    try
    {
      // Rollback is attempted only on an open connection outside autocommit. A failure is logged
      // and the connection is still released below.
      if (!conn.isClosed() && !conn.getAutoCommit())
        conn.getRawConnection().rollback();
    }
    catch (SQLException e)
    {
      oLog.error("Unable to roll back the connection to " + conn.getDBName() + " as it is returned", e);
    }
    conn.reduceState();
    pooled.close();
  }

  @Override
  public void cleanupConnectionsForThread(IPRThread aThread)
  {
    cleanupConnectionsForThread(null, aThread);
  }

  /** Returns each connection (of the database, or of all when aDBName is null) the thread still holds. */
  @Override
  public void cleanupConnectionsForThread(String aDBName, IPRThread aThread)
  {
    // The loop runs over a snapshot, because returnConnection removes entries from mLeased while
    // it runs.
    for (DatabaseConnectionImpl conn : new ArrayList<DatabaseConnectionImpl>(mLeased.values()))
    {
      // A null database name matches every connection of the thread. The name is compared ignoring
      // case.
      if (conn.getThread() == aThread && (aDBName == null || aDBName.equalsIgnoreCase(conn.getDBName())))
      {
        oLog.warn("A connection to " + conn.getDBName() + " was still held by a thread; returning it");
        returnConnection(conn);
      }
    }
  }

  @Override
  public int getManagedConnectionCount()
  {
    int count = 0;
    // Only the internal pools are counted, so connections obtained from data sources are not
    // included.
    for (DataSourceIdentity identity : mPools.getIdentities())
      count += mPools.getActiveCount(identity) + mPools.getIdleCount(identity);
    return count;
  }

  @Override
  public int getManagedConnectionCountForDB(String aDBName)
  {
    try
    {
      int count = 0;
      // All identities of the definition are summed. An undefined name gives -1, which keeps it
      // apart from a defined database with no connections.
      for (DataSourceIdentity identity : identitiesOf(getDataStoreConfig(aDBName)))
        count += mPools.getActiveCount(identity) + mPools.getIdleCount(identity);
      return count;
    }
    catch (BadDatabaseDefinitionException e)
    {
      return -1;
    }
  }

  @Override
  public Collection getManagedConnectionsForDB(String aDBName)
  {
    List<ConnectionInformation> result = new ArrayList<ConnectionInformation>();
    // Only leased connections are listed. Idle connections waiting in a pool are not.
    for (DatabaseConnectionImpl conn : mLeased.values())
      if (aDBName.equalsIgnoreCase(conn.getDBName()))
        result.add(conn);
    return result;
  }

  @Override
  public ConnectionInformation findConnection(String aDBName, String aConnectionID)
  {
    // The id must be numeric, or Long.valueOf throws NumberFormatException. A leased connection of
    // another database gives null.
    DatabaseConnectionImpl conn = mLeased.get(Long.valueOf(aConnectionID));
    return conn != null && conn.getDBName().equalsIgnoreCase(aDBName) ? conn : null;
  }

  /**
   * The drivers of the databases defined by URL, each followed by the names of the databases it
   * serves: "driver#URL#user", "name1,name2", ...
   */
  @Override
  public Collection getDBDrivers()
  {
    // The LinkedHashMap keeps first-seen order and groups definitions that share a driver, URL and
    // user. For example definitions a and b on the same URL and user give one key followed by
    // "a,b".
    Map<String, String> drivers = new LinkedHashMap<String, String>();
    for (Object def : mConfigMap.getDBDefs())
    {
      if (!(def instanceof DatabaseConfigurationImpl) || ((DatabaseConfigurationImpl) def).getType() != DataStoreType.RDBMS_VIA_URL)
        continue;
      DatabaseConfigurationImpl config = (DatabaseConfigurationImpl) def;
      String driverName;
      try
      {
        // DriverManager throws SQLException when no registered driver accepts the URL, and the
        // entry is then listed as "(no driver)".
        Driver driver = DriverManager.getDriver(config.getURL());
        driverName = driver.getClass().getName();
      }
      catch (SQLException e)
      {
        driverName = "(no driver)";
      }
      String key = driverName + "#" + config.getURL() + "#" + config.getUserName();
      String names = drivers.get(key);
      drivers.put(key, names == null ? config.getName() : names + "," + config.getName());
    }
    List<String> result = new ArrayList<String>();
    // The result alternates between a key and its comma-separated names, so it always has an even
    // length.
    for (Map.Entry<String, String> entry : drivers.entrySet())
    {
      result.add(entry.getKey());
      result.add(entry.getValue());
    }
    return result;
  }

  /** For each connection pool: its data source, type and counts of connections. */
  public List<Object> getConnectionInformation()
  {
    List<Object> result = new ArrayList<Object>();
    for (DataSourceIdentity identity : mPools.getIdentities())
    {
      ConnectionInformationBeanImpl bean = new ConnectionInformationBeanImpl();
      // Active and idle counts are read separately, so under load their sum may not match one
      // moment exactly.
      int active = mPools.getActiveCount(identity);
      int idle = mPools.getIdleCount(identity);
      bean.setDataSourceIdentity(new DataSourceIdentityWrapper(identity));
      bean.setType(identity.getType().name());
      bean.setActiveConnectionCount(String.valueOf(active));
      bean.setIdleConnectionCount(String.valueOf(idle));
      bean.setManagedConnectionCount(String.valueOf(active + idle));
      bean.setReservedConnectionCount("0");
      result.add(bean);
    }
    return result;
  }

  /** For each data source: the databases defined on it. */
  public List<Object> getConfigurationInformation()
  {
    return new ArrayList<Object>(mConfigMap.getConfigurationInformationListForDSIdentity());
  }

  @Override
  public int getReservedConnectionCountForId(DataSourceIdentity aIdentity, int aReservedId)
  {
    // The pools keep no connections apart: the count defined for the database stands.
    return aReservedId;
  }

  //==================================================================================================
  //  Base table, schemas and meta data

  @Override public String getBaseTableName() { return mBaseTable; }
  @Override public String getBaseTableCatalog() { return mBaseTableCatalog; }
  @Override public String getBaseDBName() { return ConnectionManagerConstantsImpl.sBaseDBName; }
  @Override public String getBaseDataDBName() { return ConnectionManagerConstantsImpl.sBaseDataDBName; }
  @Override public String getBaseReportDBName() { return ConnectionManagerConstantsImpl.sBaseReportDBName; }
  @Override public String getOtherDBName() { return ConnectionManagerConstantsImpl.sOtherDBName; }
  @Override public String getOtherTableName() { return ConnectionManagerConstantsImpl.sOtherTableName; }
  @Override public String getOtherTableSchema() { return mBaseTableSchema; }
  @Override public String getOtherTableCatalog() { return mBaseTableCatalog; }

  /** The schema of the base table: the one the settings name, else the base database's default schema. */
  @Override
  public String getBaseTableSchema() throws DatabaseException
  {
    return mBaseTableSchema != null ? mBaseTableSchema : getDefaultSchema(getBaseDBName());
  }

  @Override
  public String getFullyQualifiedBaseTableName() throws DatabaseException
  {
    // For example catalog C, schema S and table T give "C.S.T", no catalog gives "S.T", and no
    // schema gives just "T".
    String schema = getBaseTableSchema();
    if (schema == null)
      return mBaseTable;
    return (mBaseTableCatalog == null ? "" : mBaseTableCatalog + ".") + schema + "." + mBaseTable;
  }

  @Override
  public String getDefaultSchema(String aDBName)
  {
    try
    {
      // A default schema named in the settings wins over the helper's lookup. An undefined name
      // gives null.
      DataStoreConfiguration config = getDataStoreConfig(aDBName);
      if (config instanceof DatabaseConfigurationImpl && ((DatabaseConfigurationImpl) config).getDefaultSchemaFromSettings() != null)
        return ((DatabaseConfigurationImpl) config).getDefaultSchemaFromSettings();
    }
    catch (BadDatabaseDefinitionException e)
    {
      return null;
    }
    return new DefaultSchemaHelper(DatabaseInformationMapImpl.getDBInfoMap()).getDefaultSchema(aDBName);
  }

  @Override
  public String getBaseSchemaUser() throws DatabaseException
  {
    return getDBConfig(getBaseDBName()).getUserName();
  }

  @Override
  public String getAdminSchemaUser() throws DatabaseException
  {
    return getDBConfig(getBaseDBName()).getAdminUserName();
  }

  /**
   * True when the JDBC properties of the base database set alwaysUseCurrentUser: the current
   * schema then follows the data schema of the settings, not the connection's user.
   */
  @Override
  public boolean canOverridePegaCurrentSchema() throws BadDatabaseDefinitionException
  {
    // Boolean.parseBoolean is true only for "true" in any case, so a missing property or null
    // properties give false.
    Properties props = ((DatabaseConfigurationImpl) getDBConfig(getBaseDBName())).getJDBCProperties();
    return props != null && Boolean.parseBoolean(props.getProperty("alwaysUseCurrentUser"));
  }

  @Override
  public DatabaseInformation getDBMetaInfo(String aDBName) throws DatabaseException
  {
    // The connection is taken without a thread. The finally block returns it even when the lookup
    // throws, so it never stays in mLeased.
    DatabaseConnectionImpl conn = connect(aDBName, null, false, false);
    try
    {
      return DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, conn, null);
    }
    finally
    {
      returnConnection(conn);
    }
  }

  @Override
  public SQLException getFailoverCause(String aDBName)
  {
    // The name is lower-cased the same way connect records it, so casing does not matter.
    return aDBName == null ? null : mFailoverCauses.get(StringUtils.toLowerCase(null, aDBName));
  }

  @Override
  public boolean isFailoverSupportEnabled()
  {
    return mFailoverSupportEnabled;
  }

  /** A change of the system settings: the base table settings are read again. */
  @Override
  public void onEvent(Object aEvent)
  {
    oLog.debug("Settings event " + aEvent + ": reading the base table settings again");
    // Only the base table and failover settings are reread. Definitions already loaded stay as
    // they are.
    readSettings();
  }

  /** The class map rebuilds itself from the changes of the class and database instances it is told of. */
  @Override
  public Object rebuildClassMap(IPRRequestor aRequestor, Object aClassName, Object aCacheFlag, Object[] aOptions, Map aDBName)
  {
    throw new UnsupportedOperationException("The class map is rebuilt by ClassMapImpl from the instance changes it is told of");
  }

  /** The JDBC connection of a pool, as the data store component's connection that DatabaseConnectionImpl wraps. */
  private static final class PooledConnection implements JdbcDataStoreConnection
  {
    private final Connection mRaw;
    private final long mId;
    /**
     * Wraps the engine identity in the component's identity type once, at lease time.
     */
    private final EngineIdentity mIdentity;

    PooledConnection(Connection aRaw, long aId, DataSourceIdentity aIdentity)
    {
      mRaw = aRaw;
      mId = aId;
      mIdentity = new EngineIdentity(aIdentity);
    }

    @Override public Connection rawConnection() { return mRaw; }
    @Override public com.lanritec.platform.datastore.connection.config.DataSourceIdentity getDataSourceIdentity() { return mIdentity; }
    @Override public long getConnectionId() { return mId; }

    @Override
    public void close()
    {
      try
      {
        // A caller may have closed the connection itself, which handed it back to its pool already.
        if (!mRaw.isClosed())
          mRaw.close();
      }
      catch (SQLException e)
      {
        // A close failure is rethrown unchecked, so it reaches the caller of returnConnection
        // after mLeased has already dropped the entry.
        throw new PRRuntimeException("Unable to return a connection to its pool", e);
      }
    }

    @Override
    public void commit()
    {
      try
      {
        // Commits the raw connection directly. A failure is rethrown as PRRuntimeException.
        mRaw.commit();
      }
      catch (SQLException e)
      {
        throw new PRRuntimeException("Unable to commit", e);
      }
    }
  }

  /** The engine's identity of a data source, under the data store component's type. */
  private static final class EngineIdentity implements com.lanritec.platform.datastore.connection.config.DataSourceIdentity
  {
    private final DataSourceIdentity mIdentity;

    EngineIdentity(DataSourceIdentity aIdentity)
    {
      mIdentity = aIdentity;
    }

    /**
     * Equality and hash delegate to the wrapped engine identity, so two wrappers of the same
     * identity are equal and hash alike.
     */
    @Override public boolean equals(Object aOther) { return aOther instanceof EngineIdentity && ((EngineIdentity) aOther).mIdentity.equals(mIdentity); }
    @Override public int hashCode() { return mIdentity.hashCode(); }
    @Override public String toString() { return mIdentity.toString(); }
  }
}
