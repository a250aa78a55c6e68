/*
 * Holds one database's connection settings as a fixed snapshot. The package-private constructor
 * copies every value from a DatabaseConfigurationBuilder and derives a few flags, plus all db2zos
 * values, from the builder's per-database settings map. After that, the getters return those
 * fields or delegate to the primary DataSourceIdentity. getReservedConnectionCount is the one
 * getter that consults live state, by asking the current JDBC connection manager. The static
 * helpers serve loading and checking: loadPropertiesFromFile reads optional JDBC properties from a
 * file, and validateDBPage and validateDependencies inspect a database definition page and report
 * problems by adding messages to it instead of throwing.
 */
package com.lanritec.belvarex.data.internal.store;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.jdbcURL.JdbcURLParser;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DatabaseConfigurationImpl implements DataStoreConfiguration, DatabaseConfiguration
{
  /**
   * Registers this class's revision identifier with ModuleVersion once, when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseConfigurationImpl.java 207249 2016-08-06 14:39:29Z DevUser $");

  /*
   * Source for various names of settings (preferences)
   */
  final static class SettingNames
  {
    final static String CUSTOM_INFO_DATA_PAGE = "customInfoDataPage";
    /**
     * Key in the per-database settings map; only the value "false", in any letter case, turns slow
     * LOB paging off.
     */
    private final static String USE_SLOW_PAGING_FOR_LOBS = "db2LobPaging";
    final static String ENGINE_RULE_SET       = "Pega-Engine";
    final static String DB_BATCH_UPDATE = "database/batchUpdates";
    /**
     * Format string whose %s is replaced by the database name, so a database named mydb gives
     * "database/databases/mydb/batchSize".
     */
    final static String DB_BATCH_SIZE = "database/databases/%s/batchSize"; // %s: database name
    /**
     * Setting names are plain keys; the quoted-column-names key is read from the per-database map
     * in the constructor, and all keys there are expected in lower case.
     */
    final static String SKIP_UNMAPPEDCOLUMNS_EXTERNAL = "skipUnmappedColumns";
    final static String QUOTED_COLUMN_NAMES   = "usequotedcolumnnames";
    /**
     * Joined with each ZosProperty's lower-cased property name to build the map keys that the
     * constructor reads into the mDb2zos fields.
     */
    final static String DB2ZOS_PREFIX = "db2zos/";
  }

  /**
   * Shared by the static helpers and the instance methods, so it is created once per class rather
   * than per configuration.
   */
  final static LogHelper oLog = new LogHelper(DatabaseConfigurationImpl.class);

  /**
   * Database name as configured; getName returns it and toString uses it as the prefix before the
   * connection summary.
   */
  private final String                  mName;
  private final ClipboardPage           mDefPage;
  /**
   * The primary identity is dereferenced without a null check by getType, getURL, getUserName,
   * toString and the NoSQL getters, so every instance needs one.
   */
  private final DataSourceIdentity      mDataSourceIdentity;
  /**
   * The admin and read-only identities are optional; their getters return null when they are
   * absent instead of dereferencing them.
   */
  private final DataSourceIdentity      mAdminDataSourceIdentity;
  private final DataSourceIdentity      mReadOnlyDataSourceIdentity;
  /**
   * Passwords are kept apart from the identities, so getUserName comes from the identity while
   * getPassword comes from this field.
   */
  private final String                  mPassword;
  private final String                  mAdminPassword;
  private final String                  mReadOnlyPassword;
  private final String                  mProxyClass;
  private final int                     mMinConnectionCount;
  private final int                     mMaxConnectionCount;
  private final int                     mMaxConnectionTimeout;
  /**
   * Defined reserved count: returned as is by definedReservedConnectionCount, used as the fallback
   * by getReservedConnectionCount, and passed to the connection manager as its default.
   */
  private final int                     mReservedConnectionCount;
  private final Properties              mJDBCProperties;
  private final String                  mPreCommitSQL;
  private final String                  mPostCommitSQL;
  private final boolean                 mUDFConfig;
  private final String                  mDefaultSchemaFromSettings;
  private final String                  mCustomInfoDataPage;
  private final boolean                 mSkipUnmappedColumns;
  /**
   * Derived in the constructor from the settings map, not copied from a builder field.
   */
  private final boolean                 useSlowPagingToSupportLobs;
  private final int                     requestedRetryAttempts;
  private final DatabaseConfiguration.MergeValue mMerge;
  /**
   * Per-database settings keyed by lower-case names; it feeds the derived flags and every db2zos
   * field, and getDbNameConfigMap exposes it only through a read-only wrapper.
   */
  private final Map<String, String>     mDbNamePropertiesMap;
  /**
   * Package-visible default of 250; the instance itself reports whatever batch size the builder
   * supplied in mBatchSize.
   */
  final static int                      DEFAULT_BATCH_SIZE = 250;
  final static int                      DEFAULT_CONNECTION_TIMEOUT = 10;
  private final int                     mBatchSize;
  private final String                  mNoSqlConnectTimeout;
  private final String                  mNoSqlBucketPassword;
  private final String                  exceptionsToIgnore;

  /**
   * Each db2zos field holds the raw string from the settings map, or null when that key was
   * absent; nothing here parses or checks it.
   */
  private final String mDb2zosDbName;
  private final String mDb2zosLobBufferPool;
  private final String mDb2zosLobStorageGroup;
  private final String mDb2zosLobLockSize;
  private final String mDb2zosLobLockMax;
  private final String mDb2zosLobLogging;
  private final String mDb2zosLobPrimaryAllocation;
  private final String mDb2zosLobSecondaryAllocation;
  private final String mDb2zosIndexBufferPool;
  private final String mDb2zosIndexPrimaryAllocation;
  private final String mDb2zosIndexSecondaryAllocation;
  private final String mDb2zosIndexStorageGroup;
  private final String mDb2zosTSLockSize;
  private final String mDb2zosTSLockMax;
  private final String mDb2zosTSPrimaryAllocation;
  private final String mDb2zosTSSecondaryAllocation;
  private final String mDb2zosTSStorageGroup;
  private final String mDb2zosTSBufferPool;
  private final String mDb2zosEncoding;
  private final String mDb2zosDbOwner;
  private final String mDb2zosDbUser;
  private final String mDb2zosJavaWLM;

  /**
   * Defaults to true; see the constructor for how the setting is read.
   */
  private final boolean mUseQuotedColumnNames;

  /*
   * Internal constructor (set-up only from within the builder)
   */
  DatabaseConfigurationImpl(DatabaseConfigurationBuilder aBuilder)
  {
    // Builder values are assigned by reference, so the Properties object and the settings map are
    // the same objects the builder held, not copies.
    mName                      = aBuilder.mBuilderName;
    mDefPage                   = aBuilder.mBuilderDefPage;
    mDataSourceIdentity        = aBuilder.mBuilderDataSourceIdentity;
    mAdminDataSourceIdentity   = aBuilder.mBuilderAdminDataSourceIdentity;
    mReadOnlyDataSourceIdentity = aBuilder.mBuilderReadOnlyDataSourceIdentity;
    mPassword                  = aBuilder.mBuilderPassword;
    mAdminPassword             = aBuilder.mBuilderAdminPassword;
    mReadOnlyPassword          = aBuilder.mBuilderReadOnlyPassword;
    mProxyClass                = aBuilder.mBuilderProxyClassName;
    mMinConnectionCount        = aBuilder.mBuilderMinConnectionCount;
    mMaxConnectionCount        = aBuilder.mBuilderMaxConnectionCount;
    mMaxConnectionTimeout      = aBuilder.mBuilderMaxConnectionTimeout;
    mReservedConnectionCount   = aBuilder.mBuilderReservedConnectionCount;
    mJDBCProperties            = aBuilder.mBuilderJDBCProperties;
    mPreCommitSQL              = aBuilder.mBuilderPreCommitSQL;
    mPostCommitSQL             = aBuilder.mBuilderPostCommitSQL;
    mUDFConfig                 = aBuilder.mBuilderUDFConfig;
    mDefaultSchemaFromSettings = aBuilder.mBuilderDefaultSchemaFromSettings;
    mMerge                     = aBuilder.mBuilderMerge;
    mDbNamePropertiesMap       = aBuilder.mBuilderDbNamePropertiesMap;
    mCustomInfoDataPage        = aBuilder.mBuilderCustomInfoDataPage;
    mSkipUnmappedColumns       = aBuilder.mBuilderSkipUnmappedColumns;
    // "false".equalsIgnoreCase(null) is false, so a missing key leaves slow paging on; only
    // "false" or "FALSE" turns it off, while "no" or "0" still give true. The settings map must be
    // non-null here, or this lookup throws.
    useSlowPagingToSupportLobs = !"false".equalsIgnoreCase(mDbNamePropertiesMap.get(SettingNames.USE_SLOW_PAGING_FOR_LOBS));
    requestedRetryAttempts     = aBuilder.requestedRetryAttempts;
    mBatchSize                 = aBuilder.mBuilderBatchSize;
    mNoSqlConnectTimeout       = aBuilder.mBuilderNoSqlConnectTimeout;
    mNoSqlBucketPassword       = aBuilder.mBuilderNoSqlBucketPassword;
    // Raw lookup under the lower-case key "exceptionstoignore"; the value stays null when the
    // setting is absent and is not split or parsed here.
    exceptionsToIgnore         = aBuilder.mBuilderDbNamePropertiesMap.get("exceptionstoignore");

    // Zos
    mDb2zosDbName = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.DATABASE_NAME.getLowerCasedPropName());
    // Keys are "db2zos/" plus the property's lower-cased name, so a setting stored under a
    // mixed-case key is not found and the field stays null.
    mDb2zosLobBufferPool = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.LOB_BUFFERPOOL.getLowerCasedPropName());
    mDb2zosLobStorageGroup = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.LOB_STORAGE_GRP.getLowerCasedPropName());
    mDb2zosLobLockSize = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.LOB_LOCKSIZE.getLowerCasedPropName());
    mDb2zosLobLockMax = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.LOB_LOCKMAX.getLowerCasedPropName());
    mDb2zosLobLogging = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.LOB_LOGGING.getLowerCasedPropName());
    mDb2zosLobPrimaryAllocation = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.LOB_PRIMARY_ALLOC.getLowerCasedPropName());
    mDb2zosLobSecondaryAllocation = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.LOB_SECONDARY_ALLOC.getLowerCasedPropName());
    mDb2zosIndexBufferPool = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.IDX_BUFERPOOL.getLowerCasedPropName());
    mDb2zosIndexPrimaryAllocation = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.IDX_PRIMARY_ALLOC.getLowerCasedPropName());
    mDb2zosIndexSecondaryAllocation = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.IDX_SECONDARY_ALLOC.getLowerCasedPropName());
    mDb2zosIndexStorageGroup = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.IDX_STORAGE_GRP.getLowerCasedPropName());
    mDb2zosTSLockSize = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.TS_LOCKSIZE.getLowerCasedPropName());
    mDb2zosTSLockMax = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.TS_LOCKMAX.getLowerCasedPropName());
    mDb2zosTSPrimaryAllocation = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.TS_PRIMARY_ALLOC.getLowerCasedPropName());
    mDb2zosTSSecondaryAllocation = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.TS_SECONDARY_ALLOC.getLowerCasedPropName());
    mDb2zosTSStorageGroup = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.TS_STORAGE_GRP.getLowerCasedPropName());
    mDb2zosTSBufferPool = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.TS_BUFFERPOOL.getLowerCasedPropName());
    mDb2zosEncoding = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.ENCODING.getLowerCasedPropName());
    mDb2zosDbOwner = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.DATABASE_OWNER.getLowerCasedPropName());
    mDb2zosDbUser = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.DATABASE_USER.getLowerCasedPropName());
    mDb2zosJavaWLM = aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.DB2ZOS_PREFIX + ZosProperty.JAVA_WLM.getLowerCasedPropName());

    // Same rule as slow LOB paging: quoted column names stay on unless the setting is exactly
    // "false" in some letter case, and a missing setting counts as on.
    mUseQuotedColumnNames = !"false".equalsIgnoreCase(aBuilder.mBuilderDbNamePropertiesMap.get(SettingNames.QUOTED_COLUMN_NAMES));
  }

  /**
   * Reads optional JDBC properties for aDBName from the file named by its "propertiesFile"
   * setting. It returns null when there is no such setting, when the file is missing or unreadable
   * (both logged), or when the stream cannot be opened. If loading fails partway, the Properties
   * object already created is kept with whatever entries were read. The given credentials then
   * fill only gaps.
   */
  static Properties loadPropertiesFromFile(Settings aSettings, String aDBName, String aUserName,
      String aPassword)
  {
    Properties propJDBC = null;

    String sFileName = DataStoreConfigurationUtils.getDBSettingVal(aSettings, aDBName, "propertiesFile");
    if (sFileName == null)
    {
      // No file configured is the normal case and is not logged.
      return null;
    }
    //Make sure the file exists and is readable
    File fHandle = new File(sFileName);
    // These existence and readability checks turn the common file problems into logged errors with
    // a null result instead of an IOException.
    if (!fHandle.exists())
    {
      oLog.error("The properties file specified for database " + aDBName + " does not exist");
      return null;
    }
    if (!fHandle.canRead())
    {
      oLog.error("The properties file specified for database " + aDBName + " cannot be read");
      return null;
    }
    //Load the properties
    try
    {
      FileInputStream fisProperties = new FileInputStream(fHandle);
      propJDBC = new Properties();
      propJDBC.load(fisProperties);
      fisProperties.close();
    } catch (IOException ioEx)
    {
      oLog.error("I/O Exception reading properties for database " + aDBName + ", properties not used: "
          + ioEx.getMessage());
    }
    // Fall back to the given username/password when the file doesn't provide them
    if (propJDBC != null)
    {
      // Credentials in the file take precedence. For example, a file with user=app and aUserName
      // "admin" keeps "app", while a file without a user key gets "admin". A null or empty
      // argument is never written into the properties.
      String sUserName = propJDBC.getProperty("user");
      if (sUserName == null && aUserName != null && !aUserName.equals(""))
      {
        propJDBC.setProperty("user", aUserName);
      }
      String sPassword = propJDBC.getProperty("password");
      if (sPassword == null && aPassword != null && !aPassword.equals(""))
      {
        propJDBC.setProperty("password", aPassword);
      }
    }
    return propJDBC;

  }

  // interface method
  @Override
  public boolean getUDFConfig()
  {
    return mUDFConfig;
  }

  // interface method
  @Override
  public String getDefaultSchemaFromSettings()
  {
    return mDefaultSchemaFromSettings;
  }

  // interface method - identifies the database by name
  @Override
  public String getName()
  {
    return mName;
  }

  // interface method - indicates type (SQL, COUCHBASE, CASSANDRA etc.) and method of configuration.
  @Override
  public DataStoreType getType()
  {
    // The type comes from the primary identity, so the getters and validation paths that switch on
    // the type all agree with it.
    return mDataSourceIdentity.getType();
  }

  @Override
  @Deprecated
  public ConnectionMechanism getConnectionMechanism()
  {
    // Maps only the two relational types to the legacy enum; any NoSQL or other type throws
    // IllegalStateException, so callers must check getType first.
    switch (mDataSourceIdentity.getType())
    {
    case RDBMS_VIA_DATA_SOURCE:
      return ConnectionMechanism.oDataSource;
    case RDBMS_VIA_URL:
      return ConnectionMechanism.oURL;
    default:
      throw new IllegalStateException("This method may only be used for relational databases");
    }
  }

  // interface method
  @Override
  public String getJNDIName()
  {
    return mDataSourceIdentity.getDataSourceJNDIName();
  }

  // interface method
  @Override
  public String getAdminJNDIName()
  {
    // Null when no admin data source was configured; the read-only and user-name variants below
    // follow the same rule.
    return mAdminDataSourceIdentity == null ? null : mAdminDataSourceIdentity.getDataSourceJNDIName();
  }

  // interface method
  @Override
  public String getReadOnlyJNDIName()
  {
    return mReadOnlyDataSourceIdentity == null ? null : mReadOnlyDataSourceIdentity.getDataSourceJNDIName();
  }

  // interface method
  @Override
  public String getURL()
  {
    return mDataSourceIdentity.getURL();
  }

  // interface method
  @Override
  public String getUserName()
  {
    return mDataSourceIdentity.getUserName();
  }

  // interface method
  @Override
  public String getPassword()
  {
    return mPassword;
  }

  @Override
  public String getAdminUserName()
  {
    return mAdminDataSourceIdentity == null ? null : mAdminDataSourceIdentity.getUserName();
  }

  @Override
  public String getReadOnlyUserName()
  {
    return mReadOnlyDataSourceIdentity == null ? null : mReadOnlyDataSourceIdentity.getUserName();
  }

  // interface method
  @Override
  public DataSourceIdentity getDataSourceIdentity()
  {
    return mDataSourceIdentity;
  }

  public DataSourceIdentity getAdminDataSourceIdentity()
  {
    return mAdminDataSourceIdentity;
  }

  public DataSourceIdentity getReadOnlyDataSourceIdentity()
  {
    return mReadOnlyDataSourceIdentity;
  }

  @Override
  public String getAdminPassword()
  {
    return mAdminPassword;
  }

  @Override
  public String getReadOnlyPassword()
  {
    return mReadOnlyPassword;
  }

  // interface method
  @Override
  public String getBucketPassword()
  {
    return mNoSqlBucketPassword;
  }

  @Override
  public String getConnectTimeout()
  {
    return mNoSqlConnectTimeout;
  }

  // interface method
  @Override
  public String getBucketName()
  {
    // Bucket name and hosts both come from the primary identity, so they are only meaningful for
    // NoSQL types.
    return mDataSourceIdentity.getCouchbaseBucketName();
  }

  public String getHosts()
  {
    return mDataSourceIdentity.getNoSQLHosts();
  }

  @Override
  @Deprecated
  public int getMinimumConnectionCount()
  {
    // Ignores the stored minimum and returns 0 on every call, logging a warning each time;
    // definedMaxConnectionCount gives the stored maximum instead.
    oLog.warn("minConnections is no longer supported. Refer to documentation on Hikari connection pooling for details.");
    return 0;
  }

  @Override
  @Deprecated
  public int getMaximumConnectionCount()
  {
    oLog.warn("maxConnections is no longer supported. Refer to documentation on Hikari connection pooling for details.");
    return 0;
  }

  /**
   * Obtain the defined limit for the number of connections for the database.
   * 
   * @return the maximum number of connections in the pool
   */
  public int definedMaxConnectionCount()
  {
    return mMaxConnectionCount;
  }

  /**
   * Returns the configured value without consulting the connection manager, unlike
   * getReservedConnectionCount.
   */
  public int definedReservedConnectionCount()
  {
    return mReservedConnectionCount;
  }

  // interface method
  @Override
  public int getReservedConnectionCount()
  {
    // Asks the data provider's current connection manager for the reserved count in effect for
    // this data source identity, passing the defined count as the default. When the lookup throws
    // DatabaseException or yields no manager, the defined count is returned directly.
    JdbcConnectionManager connMgr = null;
    try {
      connMgr = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(false, true, null);
    }
    catch (DatabaseException e) { // fall back to the defined count
      return mReservedConnectionCount;
    }
    if (connMgr == null) // no connection manager available
      return mReservedConnectionCount;
    return connMgr.getReservedConnectionCountForId(mDataSourceIdentity, mReservedConnectionCount);
  }

  // interface method
  @Override
  public Properties getJDBCProperties()
  {
    // Returns the stored Properties object itself, which may be null when no properties were
    // built; changes made by a caller affect this configuration.
    return mJDBCProperties;
  }

  /*
   * Validate the connection settings on a database definition page, adding messages for problems found
   */
  public static void validateDBPage(ClipboardPage aDBPage, PRThread aThread)
  {
    // Checks a database definition page according to pyConnectMethod, with the branches
    // PreferenceEntry, URL, DataSource, CouchbaseNoSQL and CassandraNoSQL. Every problem becomes a
    // message on the page or on one property, so a page can collect several at once. An
    // unrecognised method string adds nothing. Messages are a key followed by tab-separated
    // arguments.
    String dbName = aDBPage.getString("pyRWDatabase");
    ClipboardProperty connectMethodProperty = aDBPage.getProperty("pyConnectMethod");
    String connectMethod = connectMethodProperty.getStringValue();
    // The PreferenceEntry branch reads type, URL and the other connection details from the engine
    // settings for this database name, not from the page.
    if (connectMethod.equals("PreferenceEntry"))
    {
      String type = DataStoreConfigurationUtils.getTypeFromPreferences(PREngineProvider.getExec().getSettings(),
          dbName);
      String url = DataStoreConfigurationUtils.getURLFromPreferences(PREngineProvider.getExec().getSettings(), dbName);
      if (type == null)
      {
        type = "SQL"; // the type defaults to SQL if there's no "type" setting - even if there's also a "bucketName" or "keySpace" setting.
      }
      // contentEquals is case-sensitive, so a type setting of "couchbase" in lower case is not
      // matched and is validated under the SQL rules.
      if ("COUCHBASE".contentEquals(type))
      {
        String bucketName = DataStoreConfigurationUtils.getBucketFromPreferences(PREngineProvider.getExec()
            .getSettings(), dbName);
        // Bucket and hosts are checked independently, so a definition lacking both gets two
        // messages on pyConnectMethod.
        if (bucketName == null || bucketName.length() == 0)
        {
          aDBPage.addMessage("Database-BadDBDef\t"
              + dbName
              + "\tthe database is configured to get COUCHBASE connection information from the preferences, but the preferences have no \"bucketName\" setting for this database",
              "pyConnectMethod");
        }
        String hosts = DataStoreConfigurationUtils.getHostsFromPreferences(
            PREngineProvider.getExec().getSettings(), dbName);
        if (hosts == null || hosts.length() == 0)
        {
          aDBPage.addMessage("Database-BadDBDef\t"
              + dbName
              + "\tthe database is configured to get COUCHBASE connection information from the preferences, but the preferences have no \"hosts\" setting for this database",
              "pyConnectMethod");
        }
      } else if ("CASSANDRA".contentEquals(type))
      {
        String keySpace = DataStoreConfigurationUtils.getKeySpaceFromPreferences(PREngineProvider.getExec()
            .getSettings(), dbName);
        if (keySpace == null || keySpace.length() == 0)
        {
          aDBPage.addMessage("Database-BadDBDef\t"
              + dbName
              + "\tthe database is configured to get CASSANDRA connection information from the preferences, but the preferences have no \"keySpace\" setting for this database",
              "pyConnectMethod");
        }
        String hosts = DataStoreConfigurationUtils.getHostsFromPreferences(
            PREngineProvider.getExec().getSettings(), dbName);
        if (hosts == null || hosts.length() == 0)
        {
          aDBPage.addMessage("Database-BadDBDef\t"
              + dbName
              + "\tthe database is configured to get CASSANDRA connection information from the preferences, but the preferences have no \"hosts\" setting for this database",
              "pyConnectMethod");
        }
      } else
      {
        // not COUCHBASE or CASSANDRA, try SQL
        if (url == null || url.length() == 0)
        {
          // A URL setting takes precedence; the data source name setting is only looked at when
          // the URL is null or empty, and the page is flagged only when both are missing.
          String jndiName = DataStoreConfigurationUtils.getDataSourceNameFromPreferences(PREngineProvider.getExec()
              .getSettings(), dbName);
          if (jndiName == null || jndiName.length() == 0)
          { // Neither URL nor DataSource found in preferences, complain
            aDBPage
                .addMessage(
                    "Database-BadDBDef\t"
                        + dbName
                        + "\tthe database is configured to get SQL connection information from the preferences, but the preferences have no \"url\" or \"name\" setting for this database",
                    "pyConnectMethod");
          }
        } else
        { // check the URL syntax
          // Only whether parsing succeeds matters here; a ParseException becomes a message
          // carrying the database name, the URL and the parser's text.
          JdbcURLParser parser = new JdbcURLParser(url, (IPRNode) aThread.getRequestor().getNode(), dbName, new Long(
              0));
          try
          {
            parser.parse();
          } catch (com.lanritec.belvarex.data.internal.access.jdbcURL.ParseException ex)
          {
            connectMethodProperty.addMessage("Database-Config-BadJdbcURLInPreferences\t" + dbName + "\t" + url + "\t"
                + ex.getMessage());
          }
        }
      }
    } else if (connectMethod.equals("URL"))
    {
      // A URL definition may inherit its settings; when it does, the URL property is not checked
      // and the inheritance target is validated instead.
      ClipboardProperty urlProperty = aDBPage.getIfPresent("pyDatabaseURL");
      boolean isInherited = aDBPage.getBoolean("pyIsInherited");
      if (!isInherited)
      {
        if (urlProperty != null)
        {
          String url = urlProperty.getStringValue();
          // An absent or empty URL is not reported in this branch; only non-empty URLs are parsed.
          if (url.length() > 0)
          {
            JdbcURLParser parser = new JdbcURLParser(url, (IPRNode) aThread.getRequestor().getNode(), dbName,
                new Long(0));
            try
            {
              parser.parse();
            } catch (com.lanritec.belvarex.data.internal.access.jdbcURL.ParseException ex)
            {
              urlProperty.addMessage("Database-Config-BadJdbcURL\t" + ex.getMessage());
            }
          }
        }
      } else
      {
        ClipboardProperty inheritedFrom = aDBPage.getProperty("pyInheritedFrom");
        String strInheritedFrom = inheritedFrom.getStringValue();
        // Three outcomes are reported: a blank target, a target equal to this database ignoring
        // case (so "MyDB" inheriting from "mydb" is flagged), and a target the connection broker
        // does not know.
        if (StringUtils.isBlank(strInheritedFrom))
        {
          inheritedFrom.addMessage("Database-BadDBDef\t" + dbName + "\tNo inherited database specified");
        } else
        {
          if (strInheritedFrom.equalsIgnoreCase(dbName))
          {
            inheritedFrom.addMessage("Database-BadDBDef\t" + dbName + "\tInherited database cannot be same as current database");
          } else
          {
            try
            {
              // The broker lookup either returns null for an unknown name or throws
              // BadDatabaseDefinitionException, whose message is attached as is.
              DataStoreConfiguration dsConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(
                  strInheritedFrom);
              if (dsConfig == null)
              {
                inheritedFrom.addMessage("Database-BadDBDef-Missing\t" + inheritedFrom);
              }
            } catch (BadDatabaseDefinitionException e)
            {
              inheritedFrom.addMessage(e.getMessage());
            }
          }
        }
      }
    } else if (connectMethod.equals("DataSource"))
    {
      // The DataSource branch proves the settings by opening a real connection with the page's
      // user and decrypted password, then closing it at once; only a non-null connection counts as
      // success.
      ClipboardProperty propDSN = aDBPage.getProperty("pyDataSourceJNDIName");
      String sDataSourceName = propDSN.getStringValue();
      String sUserName = aDBPage.getString("pyDBUser");
      String sPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(dbName, aDBPage.getString("pyDBPassword"));
      boolean bWorked = false;
      try
      {
        Connection conn = DataSourceManager.getInstance().getConnection(sDataSourceName, sUserName, sPassword);
        if (conn != null)
        {
          conn.close();
          bWorked = true;
        }
      } catch (SQLException sqlEx)
      {
        propDSN.addMessage("Database-Config-BadDataSource\t" + sDataSourceName + "\t" + sqlEx.getMessage());
      } catch (DatabaseException dbEx)
      {
        propDSN.addMessage("Database-Config-BadDataSource\t" + sDataSourceName + "\t" + dbEx.getMessage());
      }
      // bWorked stays false after either caught exception, so a failure with an exception yields
      // two messages: the detailed one and this generic one.
      if (!bWorked)
      {
        propDSN.addMessage("Database-Config-BadDataSource\t" + sDataSourceName
            + "\tA connection could not be obtained.");
      }
      // a DataSource configuration uses no URL; drop any left over from an earlier setting
      aDBPage.remove("pyDatabaseURL");
    } else if (connectMethod.equals("CouchbaseNoSQL"))
    {
      // Collects the pyHostname of each entry in pyHostInformation, skipping empty ones, into a
      // comma-separated list.
      ClipboardProperty hostInformation = aDBPage.getProperty("pyHostInformation");
      ClipboardPage hostPage = null;
      StringBuilder hostsBuilder = new StringBuilder();
      java.util.Iterator hostIter = hostInformation.iterator();
      while (hostIter.hasNext())
      {
        hostPage = ((ClipboardProperty) hostIter.next()).getPageValue();
        String hostString = hostPage.getProperty("pyHostname").toString();
        if (hostString != null && !hostString.isEmpty())
        {
          hostsBuilder.append(hostString);
          hostsBuilder.append(",");
        }
      }
      // Drops the trailing comma: "a,b," has its last comma at index 3 and becomes "a,b". With no
      // hosts the builder is empty, lastIndex is -1 and is replaced by length 0, so hosts becomes
      // "".
      int lastIndex = hostsBuilder.toString().lastIndexOf(",");
      if (lastIndex == -1)
        lastIndex = hostsBuilder.toString().length();
      String hosts = hostsBuilder.toString().substring(0, lastIndex);
      // Bucket and hosts are checked independently, so a definition missing both gets two
      // messages.
      String bucketName = aDBPage.getString("pyBucketName");
      if (bucketName == null || bucketName.length() == 0)
      {
        aDBPage
            .addMessage(
                "Database-BadDBDef\t" + dbName + "\tthe database is configured to connect to a COUCHBASE server, but no \"bucketName\" is defined for this database",
                "pyConnectMethod");
      }
      if (hosts == null || hosts.isEmpty())
      {
        aDBPage
            .addMessage(
                "Database-BadDBDef\t" + dbName + "\tthe database is configured to connect to a COUCHBASE server, but no \"hostName\" is defined for this database",
                "pyConnectMethod");
      }
    } else if (connectMethod.equals("CassandraNoSQL"))
    {
      ClipboardProperty hostInformation = aDBPage.getProperty("pyHostInformation");
      ClipboardPage hostPage = null;
      StringBuilder hostsBuilder = new StringBuilder();
      String hostString = null;
      String portString = null;
      java.util.Iterator hostIter = hostInformation.iterator();
      while (hostIter.hasNext())
      {
        // Each non-empty host is written as host:port, for example "h1:1234,h2:1234". The port is
        // appended as given, so an empty port leaves "h1:".
        hostPage = ((ClipboardProperty) hostIter.next()).getPageValue();
        hostString = hostPage.getProperty("pyHostname").toString();
        portString = hostPage.getProperty("pyPort").toString();
        if (hostString != null && !hostString.isEmpty())
        {
          hostsBuilder.append(hostString + ":" + portString);
          hostsBuilder.append(",");
        }
      }
      // The same trailing-comma trim as the COUCHBASE branch; an empty host list becomes "" and
      // triggers the hostName message below.
      int lastIndex = hostsBuilder.toString().lastIndexOf(",");
      if (lastIndex == -1)
        lastIndex = hostsBuilder.toString().length();
      String hosts = hostsBuilder.toString().substring(0, lastIndex);
      String keySpace = aDBPage.getString("pyKeySpace");
      if (keySpace == null || keySpace.isEmpty())
      {
        aDBPage
            .addMessage(
                "Database-BadDBDef\t" + dbName + "\tthe database is configured to connect to a CASSANDRA server, but no \"keySpace\" is defined for this database",
                "pyConnectMethod");
      }
      if (hosts == null || hosts.isEmpty())
      {
        aDBPage
            .addMessage(
                "Database-BadDBDef\t" + dbName + "\tthe database is configured to connect to a CASSANDRA server, but no \"hostName\" is defined for this database",
                "pyConnectMethod");
      }
    }
  }

  /*
   * Check that each data store the database depends on is defined
   */
  public static void validateDependencies(ClipboardPage aDBPage)
  {
    // Looks up each pyDependencies entry by its pyName through the connection broker and goes on
    // past failures, so every missing or badly defined dependency adds its own message to the
    // page.
    Iterator<ClipboardProperty> dependencyIter = aDBPage.getProperty("pyDependencies").iterator();
    while (dependencyIter.hasNext())
    {
      String dependency = dependencyIter.next().getPageValue().getString("pyName");
      try
      {
        DataStoreConfiguration dsConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(dependency);
        if (dsConfig == null)
        {
          aDBPage.addMessage("Database-BadDBDef-Missing\t" + dependency);
        }
      } catch (BadDatabaseDefinitionException e)
      {
        aDBPage.addMessage(e.getMessage());
      }
    }
  }

  @Override
  public String toString()
  {
    // Produces "name: " followed by a per-type summary. For example, a database mydb reached
    // through a URL gives "mydb: JDBC[identity]", and a NoSQL one gives "mydb: COUCHBASE[bucket,
    // hosts]". The builder is taken from StringBuilderFactory and handed back through
    // exchangeForString rather than plain toString.
    StringBuilder sbInfo = StringBuilderFactory.acquire(256);
    sbInfo.append(mName).append(": ");
    switch (mDataSourceIdentity.getType())
    {
    case RDBMS_VIA_DATA_SOURCE:
      sbInfo.append("DataSource[").append(mDataSourceIdentity).append("]");
      break;
    case RDBMS_VIA_URL:
      sbInfo.append("JDBC[").append(mDataSourceIdentity).append("]");
      break;
    case COUCHBASE_VIA_URL:
      sbInfo.append("COUCHBASE[").append(mDataSourceIdentity.getCouchbaseBucketName()).append(", ").append(
          mDataSourceIdentity.getNoSQLHosts());
      sbInfo.append("]");
      break;
    case CASSANDRA_VIA_URL:
      sbInfo.append("CASSANDRA[").append(mDataSourceIdentity.getCassandraKeyspace()).append(", ").append(
          mDataSourceIdentity.getNoSQLHosts());
      sbInfo.append("]");
      break;
    default:
      sbInfo.append("UNKNOWN TYPE");
      break;
    }
    return StringBuilderFactory.exchangeForString(sbInfo);
  }

  @Override
  public String getPreCommitSQL()
  {
    return mPreCommitSQL;
  }

  @Override
  public String getPostCommitSQL()
  {
    return mPostCommitSQL;
  }

  @Override
  public MergeValue getMerge()
  {
    return mMerge;
  }

  @Override
  public Map<String, String> getDbNameConfigMap()
  {
    // Callers get a read-only wrapper instead of the stored map, so they cannot add or change
    // per-database settings through this getter.
    return Collections.unmodifiableMap(mDbNamePropertiesMap);
  }

  @Override
  public String getCustomInfoDataPage()
  {
    return mCustomInfoDataPage;
  }

  /**
   * Returns the requested number of retry attempts.
   */
  @Override
  public int getMaxRetryAttempts()
  {
    return requestedRetryAttempts;
  }

  @Override
  public String getProxyClassForDB(String dbName)
  {
    // The names "belvarex", "pegadata" and "customerdata" map to fixed class prefixes in any
    // case; any other name gets the configured proxy class, which may be null.
    if ("belvarex".equalsIgnoreCase(dbName))
    {
      return "Rule-";
    }
    if ("pegadata".equalsIgnoreCase(dbName) || "customerdata".equalsIgnoreCase(dbName))
      return "Data-";

    // Only the three names checked above get fixed prefixes; every other database name returns the
    // configured proxy class.
    return mProxyClass;
  }

  @Override
  public boolean useSlowPagingToSupportLobs()
  {
    return useSlowPagingToSupportLobs;
  }

  @Override
  public int getBatchSize()
  {
    // Returns the builder's batch size as stored; this class does not apply DEFAULT_BATCH_SIZE or
    // check the range.
    return mBatchSize;
  }

  @Override
  public boolean skipUnmappedColumns()
  {
    return mSkipUnmappedColumns;
  }

  /**
   * This getter and the db2zos getters after it return the raw strings captured in the
   * constructor, or null when the key was absent; no defaults are applied.
   */
  @Override
  public String getDb2zosDbName()
  {
    return mDb2zosDbName;
  }

  @Override
  public String getDb2zosLobBufferPool()
  {
    return mDb2zosLobBufferPool;
  }

  @Override
  public String getDb2zosLobStorageGroup()
  {
    return mDb2zosLobStorageGroup;
  }

  @Override
  public String getDb2zosLobLockSize()
  {
    return mDb2zosLobLockSize;
  }

  @Override
  public String getDb2zosLobLockMax()
  {
    return mDb2zosLobLockMax;
  }

  @Override
  public String getDb2zosLobLogging()
  {
    return mDb2zosLobLogging;
  }

  @Override
  public String getDb2zosLobPrimaryAllocation()
  {
    return mDb2zosLobPrimaryAllocation;
  }

  @Override
  public String getDb2zosLobSecondaryAllocation()
  {
    return mDb2zosLobSecondaryAllocation;
  }

  @Override
  public String getDb2zosIndexBufferPool()
  {
    return mDb2zosIndexBufferPool;
  }

  @Override
  public String getDb2zosIndexPrimaryAllocation()
  {
    return mDb2zosIndexPrimaryAllocation;
  }

  @Override
  public String getDb2zosIndexSecondaryAllocation()
  {
    return mDb2zosIndexSecondaryAllocation;
  }

  @Override
  public String getDb2zosIndexStorageGroup()
  {
    return mDb2zosIndexStorageGroup;
  }

  @Override
  public String getDb2zosTSLockSize()
  {
    return mDb2zosTSLockSize;
  }

  @Override
  public String getDb2zosTSLockMax()
  {
    return mDb2zosTSLockMax;
  }

  @Override
  public String getDb2zosTSPrimaryAllocation()
  {
    return mDb2zosTSPrimaryAllocation;
  }

  @Override
  public String getDb2zosTSSecondaryAllocation()
  {
    return mDb2zosTSSecondaryAllocation;
  }

  @Override
  public String getDb2zosTSStorageGroup()
  {
    return mDb2zosTSStorageGroup;
  }

  @Override
  public String getDb2zosTSBufferPool()
  {
    return mDb2zosTSBufferPool;
  }

  @Override
  public String getDb2zosEncoding()
  {
    return mDb2zosEncoding;
  }

  @Override
  public String getDb2zosDbOwner()
  {
    return mDb2zosDbOwner;
  }

  @Override
  public String getDb2zosDbUser()
  {
    return mDb2zosDbUser;
  }

  @Override
  public String getDb2zosJavaWLM()
  {
    return mDb2zosJavaWLM;
  }

  @Override
  public String getExceptionsToIgnore()
  {
    // Returned exactly as read from the settings map; any splitting into individual entries is
    // left to the caller.
    return exceptionsToIgnore;
  }

  @Override
  public boolean useQuotedColumnNames()
  {
    // True unless the setting was "false" in some letter case, as derived in the constructor.
    return mUseQuotedColumnNames;
  }
}
