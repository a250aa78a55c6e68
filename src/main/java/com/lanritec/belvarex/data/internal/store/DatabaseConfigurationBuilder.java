/*
 * Collects the connection settings for one named database into builder fields, which a concrete
 * subclass turns into a DatabaseConfigurationImpl through build(). Once setSettings has supplied
 * the Settings and mBuilderDbName is set, setValuesFromPreferences first checks that settings
 * exist under the database's prefix. It then reads credentials, pool limits, SQL hooks and flags,
 * and picks a connection mechanism from the configured type and from whether a URL is present. The
 * chosen path fills the main, admin and read-only DataSourceIdentity fields; admin and read-only
 * stay null when their names are blank. Separate helpers resolve the batch size, per-database
 * properties, the skip-unmapped flag and JNDI-held custom info data page names.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

abstract class DatabaseConfigurationBuilder {
   private static final String VERSION = ModuleVersion.register("$Id$");

   /**
    * Used in log and exception messages and by isStandardDB. Every preference lookup is keyed by
    * mBuilderDbName instead.
    */
   String mBuilderName;
   ClipboardPage mBuilderDefPage;
   DataSourceIdentity mBuilderDataSourceIdentity;
   DataSourceIdentity mBuilderAdminDataSourceIdentity;
   DataSourceIdentity mBuilderReadOnlyDataSourceIdentity;
   int mBuilderMinConnectionCount;
   int mBuilderMaxConnectionCount;
   int mBuilderMaxConnectionTimeout;
   int mBuilderReservedConnectionCount;
   Properties mBuilderJDBCProperties;
   String mBuilderPreCommitSQL;
   String mBuilderPostCommitSQL;
   boolean mBuilderUDFConfig;
   String mBuilderDefaultSchemaFromSettings;
   protected String mBuilderDbName;
   protected DataStoreType mBuilderConnectionMechanism;
   protected String mBuilderConnectMethod;
   protected ClipboardProperty mBuilderConnectMethodProperty;
   private String mBuilderDataSourceName = null;
   protected String mBuilderAdminUserName;
   private String mBuilderAdminDataSourceName = null;
   private String mBuilderReadOnlyDataSourceName = null;
   protected String mBuilderReadOnlyUserName;
   /**
    * Must be set through setSettings before setValuesFromPreferences,
    * verifyWeHaveSettingsForThisDatabase or setDbNameConfigProperties run, because each of them
    * reads this field directly.
    */
   protected Settings settings;
   private String mBuilderUrl = null;
   String mBuilderPassword;
   String mBuilderAdminPassword;
   String mBuilderReadOnlyPassword;
   protected String mBuilderUserName;
   protected String mBuilderNoSqlConnectTimeout;
   protected String mBuilderNoSqlBucketPassword;
   protected String mBuilderNoSqlBucket;
   protected String mBuilderNoSqlHosts;
   protected String mBuilderNoSqlPort;
   protected String mBuilderNoSqlKeySpace;
   protected String mBuilderProxyClassName;
   DatabaseConfiguration.MergeValue mBuilderMerge;

   DatabaseConfigurationBuilder setSettings(Settings aSettings) {
      settings = aSettings;
      return this;
   }

   /**
    * Keys are compared ignoring case, so entries that differ only in case share one slot and the
    * later put replaces the value.
    */
   Map<String, String> mBuilderDbNamePropertiesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

   /**
    * The existence check runs first, so a database with no entries under its prefix fails fast.
    * Otherwise every lookup below would just return defaults.
    */
   protected void setValuesFromPreferences() throws BadDatabaseDefinitionException {
      verifyWeHaveSettingsForThisDatabase();
      setSettingsFromPreferences();
   }

   private void setSettingsFromPreferences() throws BadDatabaseDefinitionException {
      // The preference path uses no definition page. The non-PreferenceEntry branches of the
      // identity methods read mBuilderDefPage, so they need it set by some other route.
      mBuilderDefPage = null;
      mBuilderUserName = DataStoreConfigurationUtils.getUserNameFromPreferences(settings, mBuilderDbName);
      mBuilderPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName,
         DataStoreConfigurationUtils.getPasswordFromPreferences(settings, mBuilderDbName));
      mBuilderUrl = DataStoreConfigurationUtils.getURLFromPreferences(settings, mBuilderDbName);
      mBuilderUDFConfig = DataStoreConfigurationUtils.getUseUDFFromPreferences(settings, mBuilderDbName);
      mBuilderProxyClassName = getProxyClassFromPreferences(settings, mBuilderDbName);
      int nMinCount = DataStoreConfigurationUtils.getMinConnectionCountFromPreferences(settings, mBuilderDbName);
      int nMaxCount = DataStoreConfigurationUtils.getMaxConnectionCountFromPreferences(settings, mBuilderDbName);
      // A max of 0 is treated as unlimited and is left alone. For example, min 10 with max 5 logs
      // an error and sets max to 0, while min 10 with max 0 passes unchanged.
      if (nMinCount > nMaxCount && nMaxCount != 0 ) {
         DatabaseConfigurationImpl.oLog.error("Invalid Minimum/Maximum settings for " + mBuilderName + ", allowing unlimited connections.");
         nMaxCount = 0;
      }
      mBuilderMinConnectionCount = nMinCount;
      mBuilderMaxConnectionCount = nMaxCount;
      mBuilderMaxConnectionTimeout = DataStoreConfigurationUtils.getMaxConnectionTimeoutFromPreferences(settings, mBuilderDbName);
      // Runs after the max count is final, because the reserved count is derived with the adjusted
      // maximum.
      mBuilderReservedConnectionCount = DataStoreConfigurationUtils.getReservedConnectionCountFromPreferences(settings, mBuilderDbName, mBuilderMaxConnectionCount);
      // Takes the user name and decrypted password already read above, so those two assignments
      // must come before this call.
      mBuilderJDBCProperties = DatabaseConfigurationImpl.loadPropertiesFromFile(settings, mBuilderDbName, mBuilderUserName, mBuilderPassword);
      mBuilderDefaultSchemaFromSettings = DataStoreConfigurationUtils.getDefaultSchemaFromPreferences(settings, mBuilderDbName);
      this.requestedRetryAttempts = RetryPolicy.maxRetriesForDb(this.mBuilderDbName);
      mBuilderPreCommitSQL = DataStoreConfigurationUtils.getSQLFromPreferences(settings, mBuilderDbName, "preCommit");
      mBuilderPostCommitSQL = DataStoreConfigurationUtils.getSQLFromPreferences(settings, mBuilderDbName, "postCommit");
      // May throw BadDatabaseDefinitionException when a custom info data page is configured for a
      // standard database, which aborts the whole preference load.
      mBuilderCustomInfoDataPage = getCustomInfoDataPageFromPreferences(mBuilderDbName);
      mBuilderSkipUnmappedColumns = getSkipUnmappedColumnsFromPreferences(mBuilderDbName);
      // A missing type becomes an empty string, so neither NoSQL comparison matches and the code
      // falls through to the URL or data source choice.
      String aType = DataStoreConfigurationUtils.getTypeFromPreferences(settings, mBuilderDbName) == null ? "" :
         DataStoreConfigurationUtils.getTypeFromPreferences(settings, mBuilderDbName);

      // This first chain only sets the mechanism and the NoSQL-only fields. The second chain below
      // dispatches to the identity builder, which reads mBuilderConnectionMechanism.
      if ("COUCHBASE".contentEquals(aType)) {
         mBuilderConnectionMechanism = DataStoreType.COUCHBASE_VIA_URL;
         mBuilderNoSqlConnectTimeout = DataStoreConfigurationUtils.getConnectTimeoutFromPreferences(settings, mBuilderDbName);
         mBuilderNoSqlBucketPassword = DataStoreConfigurationUtils.getPasswordFromPreferences(settings, mBuilderDbName);
      }
      else if (("CASSANDRA").contentEquals(aType)){
         mBuilderConnectionMechanism = DataStoreType.CASSANDRA_VIA_URL;
      }

      if ("COUCHBASE".contentEquals(aType)) {
         setDatasourceIdentifiesFromCouchbase(mBuilderConnectionMechanism);
      }
      else if (("CASSANDRA").contentEquals(aType)){
         setDatasourceIdentifiesFromCassandra();
      }
      else if (mBuilderUrl == null) {
         // using a data source name
         setDatasourceIdentitiesFromDatasource();
      } else {
         // using a URL
         setDatasourceIdentitiesFromURL();
      }
   }

   private void setDatasourceIdentifiesFromCouchbase(DataStoreType aBuilderConnectionMechanism) throws BadDatabaseDefinitionException {

      // nulling these out for now, do we need them?
      mBuilderDataSourceName = null;
      // Clears every relational-only name and credential, so no admin or read-only identity from
      // an earlier load survives for a NoSQL store.
      mBuilderAdminDataSourceName = null;
      mBuilderReadOnlyDataSourceName = null;
      mBuilderAdminUserName = null;
      mBuilderAdminPassword = null;
      mBuilderReadOnlyUserName = null;
      mBuilderReadOnlyPassword = null;
      mBuilderProxyClassName = null;

      mBuilderNoSqlBucket = DataStoreConfigurationUtils.getBucketFromPreferences(settings, mBuilderDbName);
      mBuilderNoSqlHosts = DataStoreConfigurationUtils.getHostsFromPreferences(settings, mBuilderDbName);

      // The identity for this type is keyed by mechanism, host list and bucket only. Admin and
      // read-only identities are not rebuilt here.
      mBuilderDataSourceIdentity = new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderNoSqlHosts, mBuilderNoSqlBucket);
   }

   private void setDatasourceIdentifiesFromCassandra() throws BadDatabaseDefinitionException {

      // nulling these out for now, do we need them?
      mBuilderDataSourceName = null;
      // Same reset as the other NoSQL path. The bucket is also cleared because this store type
      // keys its identity on a key space instead.
      mBuilderAdminDataSourceName = null;
      mBuilderReadOnlyDataSourceName = null;
      mBuilderAdminUserName = null;
      mBuilderAdminPassword = null;
      mBuilderReadOnlyUserName = null;
      mBuilderReadOnlyPassword = null;
      mBuilderProxyClassName = null;
      mBuilderNoSqlBucket = null;

      mBuilderNoSqlHosts = DataStoreConfigurationUtils.getHostsFromPreferences(settings, mBuilderDbName);
      mBuilderNoSqlKeySpace = DataStoreConfigurationUtils.getKeySpaceFromPreferences(settings, mBuilderDbName);

      // Built from mechanism, hosts, key space and the admin user name, which was set to null just
      // above.
      mBuilderDataSourceIdentity = new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderNoSqlHosts, mBuilderNoSqlKeySpace, mBuilderAdminUserName);
   }

   /**
    * Reads the "proxyClassName" entry under the database's preference node. It is static so
    * callers can resolve it without a builder instance.
    */
   static String getProxyClassFromPreferences(Settings aSettings, String aDBName) {
      return DataStoreConfigurationUtils.getDBSettingVal(aSettings, aDBName, "proxyClassName");
   }

   private void verifyWeHaveSettingsForThisDatabase() throws BadDatabaseDefinitionException {
      StringBuilder databaseNode = StringBuilderFactory.acquire(256);
      // The prefix has the form "database/databases/<dbName>/", and any setting under it counts as
      // a definition.
      databaseNode.append("database/databases/").append(mBuilderDbName).append("/");

      SortedMap<String, String> databaseNodeElements = settings.getSettingsStartingWith(StringBuilderFactory.exchangeForString(databaseNode));

      // An empty result means the database is referenced but has no preference node. The warning
      // is forced and the exception stops configuration.
      if (databaseNodeElements.size() == 0) {
         DatabaseConfigurationImpl.oLog.warnForced("Database " + mBuilderName + " should be defined in the bootstrap preferences, but it is not there.");
         throw new BadDatabaseDefinitionException(mBuilderName, "Database is defined as being in the preferences, but it is not there.");
      } 
   }

   protected void setDatasourceIdentitiesFromURL() throws BadDatabaseDefinitionException {
      // PreferenceEntry means the URL already came from preferences. Admin and read-only
      // credentials are then read from the same node, and read-only passwords are decrypted under
      // the "readOnlyPassword" label.
      if ("PreferenceEntry".equals(this.mBuilderConnectMethod)) {
         mBuilderConnectionMechanism = DataStoreType.RDBMS_VIA_URL;
         mBuilderDataSourceName = null;
         mBuilderAdminDataSourceName = null;
         mBuilderReadOnlyDataSourceName = null;
         mBuilderAdminUserName = DataStoreConfigurationUtils.getAdminUserNameFromPreferences(settings,mBuilderDbName);
         mBuilderAdminPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName,
            DataStoreConfigurationUtils.getAdminPasswordFromPreferences(settings,mBuilderDbName));
         mBuilderReadOnlyUserName = DataStoreConfigurationUtils.getReadOnlyUserNameFromPreferences(settings,mBuilderDbName);
         mBuilderReadOnlyPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName,
            DataStoreConfigurationUtils.getReadOnlyPasswordFromPreferences(settings,mBuilderDbName), "readOnlyPassword");
         mBuilderProxyClassName = getProxyClassFromPreferences(settings, mBuilderDbName);
      } else {
         // Any other connect method takes the URL from the definition page's pyDatabaseURL
         // property. Admin and read-only user names keep whatever values they already held.
         mBuilderConnectionMechanism = DataStoreType.RDBMS_VIA_URL;
         mBuilderUrl = mBuilderDefPage.getString("pyDatabaseURL");
         mBuilderDataSourceName = null;
         mBuilderAdminDataSourceName = null;
         mBuilderReadOnlyDataSourceName = null;
      }
      // All three identities share the same URL and JDBC properties and differ only in user name.
      // Data source names are null on this path.
      mBuilderDataSourceIdentity = new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderDataSourceName, mBuilderUrl, mBuilderUserName, mBuilderJDBCProperties);

      // The admin identity exists only when an admin user name is non-blank, so callers must
      // handle null here.
      mBuilderAdminDataSourceIdentity = StringUtils.isBlank(mBuilderAdminUserName) ? null :
         new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderAdminDataSourceName, mBuilderUrl, mBuilderAdminUserName, mBuilderJDBCProperties);

      mBuilderReadOnlyDataSourceIdentity = StringUtils.isBlank(mBuilderReadOnlyUserName) ? null :
         new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderReadOnlyDataSourceName, mBuilderUrl, mBuilderReadOnlyUserName, mBuilderJDBCProperties);
   }

   protected void setDatasourceIdentitiesFromDatasource() throws BadDatabaseDefinitionException {
      // On the PreferenceEntry path the main, admin and read-only data source names all come from
      // the database's preference node.
      if ("PreferenceEntry".equals(this.mBuilderConnectMethod)) {
         mBuilderDataSourceName = DataStoreConfigurationUtils.getDataSourceNameFromPreferences(settings, mBuilderDbName);

         String adminName = DataStoreConfigurationUtils.getAdminDataSourceNameFromPreferences(settings, mBuilderDbName);

         String readOnlyConnName = DataStoreConfigurationUtils.getReadOnlyDataSourceNameFromPreferences(settings, mBuilderDbName);

         // No URL and no data source name leaves nothing to connect with. The exception carries a
         // user-facing message and the code 20.
         if (mBuilderDataSourceName == null) {
            DatabaseConfigurationImpl.oLog.error("The preference node for database " + this.mBuilderName + " does not have a bURL or name entry");
            throw new BadDatabaseDefinitionException(this.mBuilderName, "The preference node for the database does not have either a bURL or a name entry", "Problem getting connection information for database " + this.mBuilderName, 20);
         } else {
            mBuilderConnectionMechanism = DataStoreType.RDBMS_VIA_DATA_SOURCE;

            // A blank or whitespace-only admin name counts as absent.
            if (adminName != null && !adminName.trim().equals("")) {
               mBuilderAdminDataSourceName = adminName;
               mBuilderAdminUserName = DataStoreConfigurationUtils.getAdminUserNameFromPreferences(settings, mBuilderDbName);
               mBuilderAdminPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName,
                  DataStoreConfigurationUtils.getAdminPasswordFromPreferences(settings, mBuilderDbName));
            } else {
               // Without a separate admin source, admin access reuses the main data source and
               // main credentials, so the admin identity built below is never null on this branch.
               mBuilderAdminDataSourceName = mBuilderDataSourceName;
               mBuilderAdminUserName = DataStoreConfigurationUtils.getUserNameFromPreferences(settings, mBuilderDbName);
               mBuilderAdminPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName,
                  DataStoreConfigurationUtils.getPasswordFromPreferences(settings, mBuilderDbName));
            }

            // The read-only source is optional and has no fallback. When it is absent its name
            // stays as before and no read-only identity is built unless that name is non-blank.
            if (readOnlyConnName != null && !readOnlyConnName.trim().isEmpty()) {
               mBuilderReadOnlyDataSourceName = readOnlyConnName;
               mBuilderReadOnlyUserName = DataStoreConfigurationUtils.getReadOnlyUserNameFromPreferences(settings, mBuilderDbName);
               mBuilderReadOnlyPassword = DataStoreConfigurationUtils.retrieveEncryptedPassword(mBuilderDbName,
                  DataStoreConfigurationUtils.getReadOnlyPasswordFromPreferences(settings, mBuilderDbName), "readOnlyPassword");
            }

         }
      } else {
         // For other connect methods, the JNDI names come from the definition page's properties.
         // The URL is cleared so the identities are keyed by data source name alone.
         mBuilderConnectionMechanism = DataStoreType.RDBMS_VIA_DATA_SOURCE;
         mBuilderUrl = null;
         mBuilderDataSourceName = mBuilderDefPage.getString("pyDataSourceJNDIName");
         mBuilderAdminDataSourceName = mBuilderDefPage.getString("pyAdminDataSourceJNDIName");
         mBuilderReadOnlyDataSourceName = mBuilderDefPage.getString("pyReadonlyDataSourceJNDIName");
      }
      mBuilderDataSourceIdentity = new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderDataSourceName, mBuilderUrl, mBuilderUserName, mBuilderJDBCProperties);
      // Admin and read-only identities are built only when their data source names are non-blank,
      // and each uses its own user name with the shared JDBC properties.
      mBuilderAdminDataSourceIdentity = StringUtils.isBlank(mBuilderAdminDataSourceName) ? null :
         new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderAdminDataSourceName, mBuilderUrl, mBuilderAdminUserName, mBuilderJDBCProperties);
      mBuilderReadOnlyDataSourceIdentity = StringUtils.isBlank(mBuilderReadOnlyDataSourceName) ? null :
         new DataSourceIdentity(mBuilderConnectionMechanism, mBuilderReadOnlyDataSourceName, mBuilderUrl, mBuilderReadOnlyUserName, mBuilderJDBCProperties);
   }

   /**
    * Subclasses assemble the final configuration from the fields filled above. The abstract
    * signature lets that step reject an incomplete definition.
    */
   abstract DatabaseConfigurationImpl build() throws BadDatabaseDefinitionException;

   protected void setDbNameConfigProperties() {
      // Each matching key is split on this prefix. For example, "database/databases/db1/batchSize"
      // under prefix "database/databases/db1/" yields ["", "batchSize"], and "batchSize" becomes
      // the map key.
      String dbNameConfigPrefix = "database/databases/" + mBuilderDbName + "/";
      SortedMap<String, String> settingsMap = settings.getSettingsStartingWith(dbNameConfigPrefix);
      Iterator<Map.Entry<String, String>> it = settingsMap.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, String> entry = it.next();
         String[] splitValues = entry.getKey().split(dbNameConfigPrefix);
         // A key equal to the prefix leaves no second element and is skipped.
         if (splitValues.length > 1) {
            String key = splitValues[1];
            mBuilderDbNamePropertiesMap.put(key, entry.getValue());
         }
      }
   }

   protected int getBatchSize() {
      // Reads the engine's current settings, not the settings field, so a per-database batch size
      // does not depend on setSettings.
      Settings settings = PREngineProvider.getExec().getSettings();
      String settingName = String.format("database/databases/%s/batchSize", mBuilderDbName);
      if (settings.getSetting(settingName) == null) {
         return getGlobalBatchSize();
      }
      // getGlobalBatchSize is evaluated as the default argument before the per-database value is
      // parsed, so its checks and logging run on this path as well.
      return settings.getAsInt(settingName, getGlobalBatchSize());
   }

   private int getGlobalBatchSize() {
      Settings settings = PREngineProvider.getExec().getSettings();
      int batchSize;
      // With no global setting, MERGE decides the batch size: 250 when it is enabled, and -1,
      // meaning batching is off, when it is not.
      if (settings.getSetting("database/batchUpdates") == null) {
         batchSize = DataProviderBridge.get().getClassMap().useMerge() ? 250 : -1;
      } else if (DataProviderBridge.get().getClassMap().useMerge()) {
         batchSize = readBatchUpdateSetting(settings);
      } else {
         // Without MERGE, a non-negative setting is rejected. For example, "100" logs two errors
         // and returns 0, while "-1" is kept as -1.
         batchSize = readBatchUpdateSetting(settings);
         if (batchSize >= 0) {
            DatabaseConfigurationImpl.oLog.error("Cannot use batch updates if MERGE is not enabled");
            DatabaseConfigurationImpl.oLog.error("\tEither enable MERGE with the %s setting or disable batch updates " +
               "by removing the database/batchupdates setting or setting it to -1", "classmap/usemergestatement");
            batchSize = 0;
         }
      }
      return batchSize;
   }

   private int readBatchUpdateSetting(Settings aSettings) {
      String settingText = aSettings.getSetting("database/batchUpdates");
      // A present but empty setting counts as the default 250. A non-numeric value makes
      // Integer.valueOf throw NumberFormatException.
      if (null != settingText && !"".equals(settingText)) {
         return Integer.valueOf(settingText);
      }
      return 250;
   }

   /**
    * Holds the name of the custom info data page, or null when none is configured or the value is
    * blank.
    */
   String mBuilderCustomInfoDataPage;

   /**
    * Fetches the custom info data-page name from preferences.
    * @return data-page name as configured in the preferences
    */
   private String getCustomInfoDataPageFromPreferences(String dbName)
      throws BadDatabaseDefinitionException {
      String sValue = DataStoreConfigurationUtils.getDBSettingVal(settings, dbName, "customInfoDataPage");
      // Blank values are normalised to null so the standard-database check below sees only real
      // values.
      if (StringUtils.isBlank(sValue))
         sValue = null;
      // custom props are not applicable for belvarex and pegadata
      if (sValue != null && isStandardDB())
         throw new BadDatabaseDefinitionException(mBuilderName, "Custom Properties are not applicable for BelvaRex or PegaDATA.");

      return sValue;
   }

   /**
    * @return true if db being loaded is BelvaRex or PegaData
    */
   protected boolean isStandardDB() {
      // Compares mBuilderName with the two base database names from the connection constants,
      // ignoring case, and matches either one.
      return ConnectionManagerConstantsImpl.getInstance().getBaseDBName().equalsIgnoreCase(mBuilderName)
         || ConnectionManagerConstantsImpl.getInstance().getBaseDataDBName().equalsIgnoreCase(mBuilderName);
   }

   /**
    * Attempt to fetch the JNDI location for a DB specific customInfo DataPage.
    * If a DB specific one is not found, fall back to prconfig/customInfoDataPage
    * @param settingWithOriginalDB complete setting name with original DB name
    * @param setting JNDI setting name without DB name
    * @return the customInfoDataPage, wherever it may be found
    */
   public String retrieveCustomInfoDataPageFromJNDI(String settingWithOriginalDB, String setting) {
      // Tries the database-specific name first and falls back to the generic name only when the
      // first lookup is blank. Up to four JNDI lookups can run, two for each name.
      String dataPage = retrieveFromJNDI(settingWithOriginalDB);
      if(StringUtils.isBlank(dataPage)) {
         dataPage = retrieveFromJNDI(setting);
      }
      return dataPage;
   }

   private String retrieveFromJNDI(String setting) {
      final String sJNDISettingPrefix = "java:comp/env/prconfig/";
      final String sJNDISettingPrefixSecondary = "prconfig";
      // Each name is tried under the full "java:comp/env/prconfig/" context first and under the
      // bare "prconfig" context only if that returns blank.
      String dataPageFromJNDI = getEnvSettingFromJNDI(sJNDISettingPrefix, setting);
      if(StringUtils.isBlank(dataPageFromJNDI)) {
         dataPageFromJNDI = getEnvSettingFromJNDI(sJNDISettingPrefixSecondary, setting);
      }
      return dataPageFromJNDI;
   }

   private String getEnvSettingFromJNDI(String jndiSettingPrefix, String setting) {
      String value = null;
      try {
         Context localContext = new InitialContext();
         // Looks up the prefix as a Context and then resolves the setting relative to it.
         Context startingContext = (Context)localContext.lookup(jndiSettingPrefix);
         value = (String)startingContext.lookup(setting);
      } catch (NamingException ne) {
         DatabaseConfigurationImpl.oLog.warn("Could not find " + jndiSettingPrefix + " in the local JNDI context, skipping prconfig setting lookup", ne);
      }
      return value;
   }

   /* Controls if the application should continue if DDS has a column not present in the data class */
   protected boolean mBuilderSkipUnmappedColumns;

   private boolean getSkipUnmappedColumnsFromPreferences(String dbName) {
      String sValue = DataStoreConfigurationUtils.getDBSettingVal(settings, dbName, "skipUnmappedColumns");

      boolean skipUnmappedColumns = false;
      if (!StringUtils.isBlank(sValue)) {
         // Boolean.parseBoolean returns true only for "true" in any case, so any other non-blank
         // text means false.
         skipUnmappedColumns = Boolean.parseBoolean(sValue);
      }

      return skipUnmappedColumns;
   }

   protected boolean getSkipUnmappedColumnsDB(String aDBName) {
      // A dynamic system setting takes precedence, and the database preference is consulted only
      // when that setting is blank.
      String skipUnmappedColumnsDASS = this.getSkipUnmappedColumnsDASS(aDBName);

      boolean skipUnmappedColumns;
      if (!StringUtils.isBlank(skipUnmappedColumnsDASS)) {
         skipUnmappedColumns = Boolean.parseBoolean(skipUnmappedColumnsDASS);
      } else {
         skipUnmappedColumns = this.getSkipUnmappedColumnsFromPreferences(aDBName);
      }

      return skipUnmappedColumns;
   }

   private String getSkipUnmappedColumnsDASS(String aDBName) {
      StringBuilder settingName = StringBuilderFactory.acquire(256);
      // Builds the setting name "database/databases/<dbName>/skipUnmappedColumns", which is then
      // read as a dynamic system setting under a fixed owner name.
      settingName.append("database/databases/").append(aDBName).append("/").append("skipUnmappedColumns");
      return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", StringBuilderFactory.exchangeForString(settingName));
   }

   /**
    * Number of retry attempts to be done after an initial failure.
    */
   protected int requestedRetryAttempts;
   /**
    * Not assigned by any code here; getBatchSize computes the value.
    */
   protected int mBuilderBatchSize;
}
