/*
 * Keeps an in-memory registry of data store configurations, indexed two ways: by normalized
 * database name, and by data source identity, where several named configurations can share one
 * identity. Entries come from settings under database/databases/ through
 * loadDatabasesFromPrconfig, and from database definition pages through addDbToMap or setDBConfig.
 * Each path builds a configuration with a Cassandra or classic builder and ends in
 * setDBConfig(DataStoreConfiguration), which updates both maps. One ReentrantReadWriteLock guards
 * the two maps, and because it is reentrant, replacement can hold the write lock across a remove
 * followed by an add. Most lookups return copies or read-only views, and getDBConfig throws
 * instead of returning null for an unknown name.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConfigurationBuilderFromDbNameInstance;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConfigurationBuilderFromSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DatabaseConfigurationMap {

    /**
     * Registers this revision string with ModuleVersion once, when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register(
            "$Id: DatabaseConfigurationMap.java 192587 2016-05-12 13:48:17Z devuser $");

    private static final LogHelper oLog = new LogHelper(DatabaseConfigurationMap.class);

    /*
     * Map database name (always a lower case string) to database configuration definitions.
     */
    private final Map<String, DataStoreConfiguration> mDBNameMap =
            new HashMap<String, DataStoreConfiguration>();

    // Needed to make access to mDBNameMap thread-safe
    private ReentrantReadWriteLock mDBConfigurationMapLock = new ReentrantReadWriteLock();

    /**
     * Groups configurations by data source identity. setDBConfig drops any same-named entry
     * (ignoring case) before appending, so it keeps each list to one entry per name. This map is
     * guarded by mDBConfigurationMapLock, just like mDBNameMap.
     */
    private final Map<DataSourceIdentity, List<DataStoreConfiguration>> mDBSettingsMap = 
            new HashMap<DataSourceIdentity, List<DataStoreConfiguration>>();

    /**
     * Names of databases loaded from settings, recorded exactly as they appear under
     * database/databases/. Only loadDatabasesFromPrconfig appends, nothing here removes, and
     * access is not wrapped in mDBConfigurationMapLock.
     */
    private final List<String> mDBNamesInPrefs = new ArrayList<String>();
    
    /**
     * Builds one configuration per child key of database/databases/ that has a hosts setting. It
     * uses the Cassandra builder when the type setting is CASSANDRA and the classic settings
     * builder otherwise. Returns this so the call can be chained.
     */
    public DatabaseConfigurationMap loadDatabasesFromPrconfig(final Settings aSettings) throws ConfigurationException {
        oLog.debug("Loading databases from prconfig");
        final Set prefDatabases = aSettings.getNextLevelKeys("database/databases/");
        if (!prefDatabases.isEmpty()) {
            final Iterator itr = prefDatabases.iterator();
            while (itr.hasNext()) {
                final String sDatabaseName = (String) itr.next();
                // Keys with no hosts entry are skipped entirely, so they reach neither the maps
                // nor the prefs name list.
                if (shouldCreateDataStoreConfiguration(sDatabaseName, aSettings)) {
                    final DataStoreConfiguration dcEntry;
                    if ("CASSANDRA".equals(DataStoreConfigurationUtils.getTypeFromPreferences(aSettings, sDatabaseName))) {
                        dcEntry = new CassandraConfigurationBuilderFromSettings(sDatabaseName, aSettings).build();
                    } else {
                        dcEntry = new DatabaseConfigurationBuilderFromSettings(sDatabaseName ).setSettings(aSettings).build();
                    }
                    // Only CASSANDRA_VIA_URL and COUCHBASE_VIA_URL types are stored here. Any
                    // other type is logged and left out of both maps and mDBNamesInPrefs.
                    if (dcEntry.getType() != DataStoreType.CASSANDRA_VIA_URL &&
                        dcEntry.getType() != DataStoreType.COUCHBASE_VIA_URL) {
                        oLog.infoForced("Not adding the following database to the Classic Map, as it is to be handled by the new Connection Broker: %s", dcEntry);
                    } else {
                        setDBConfig(dcEntry);
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Added preference entry database definition: " + sDatabaseName);
                        }
                        // Appended only after the store, so this list names the settings-defined
                        // entries that addOrUpdateConfigInMap later lets a table definition
                        // replace.
                        mDBNamesInPrefs.add(sDatabaseName);
                    }
                }
            }
        }
        return this;
    }

    private boolean shouldCreateDataStoreConfiguration(String aDatabaseName, Settings aSettings) {
        final String primaryHost = DataStoreConfigurationUtils.getHostsFromPreferences(aSettings, aDatabaseName);
        // A null host lookup means no host is configured under this database's settings key.
        return primaryHost != null;
    }
    
    /**
     * The returned set is an unmodifiable view over the live key set, not a copy, so it reflects
     * later additions and removals. The lock covers only the creation of the wrapper.
     */
    public Set<String> getConfiguredDatabases() {
        final Set<String> rv;
        mDBConfigurationMapLock.readLock().lock();
        try {
            rv = Collections.unmodifiableSet(mDBNameMap.keySet());
        } finally {
            mDBConfigurationMapLock.readLock().unlock();
        }
        return rv;
    }

    public DataStoreConfiguration getDBConfig(final String aDBName)
        throws BadDatabaseDefinitionException
    {
        assert aDBName != null;
        DataStoreConfiguration config = null;
        // Normalized with the same StringUtils.toLowerCase call that setDBConfig uses for keys, so
        // the lookup and the store agree on the key.
        final String useName = StringUtils.toLowerCase(null, aDBName);
        
        mDBConfigurationMapLock.readLock().lock();
        try {
            config = mDBNameMap.get(useName);
        } finally {
            mDBConfigurationMapLock.readLock().unlock();
        }
        
        // A missing entry always ends in BadDatabaseDefinitionException, so callers never receive
        // null from this method.
        if (config == null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Null result when looking up " + aDBName + ": " + mDBNameMap);
            }
            
            // Rule messages on the current IPRThread, if there is one, are switched off while the
            // exception is created and thrown. The finally block switches them back on before the
            // exception leaves the method.
            IPRThread thread = (IPRThread) ThreadContainer.get();
            if (thread != null) {
                thread.getMessageEvaluator().setDisableRuleMessage(true);
            }
            
            try {
                throw new BadDatabaseDefinitionException(aDBName,
                        "Encountered a problem with database configuration");
            } finally {
                if (thread != null) {
                    thread.getMessageEvaluator().setDisableRuleMessage(false);
                }
            }
        }
        
        return config;
    }

    /**
     * Looks up configurations sharing the identity aKey, keeping only DatabaseConfiguration
     * entries. When that yields nothing and aKey is a String, it falls back to a name lookup: a
     * known name gives a one-element list, while an unknown name gives null rather than an empty
     * list.
     */
    public List<DatabaseConfiguration> getSharedDBConfigs(final Object aKey) {
        List <DatabaseConfiguration> configList = new ArrayList<DatabaseConfiguration>();
        configList = getDbConfigList(aKey);
        if (configList.isEmpty() && aKey instanceof String) {
            try {
                final DatabaseConfiguration config = (DatabaseConfiguration) getDBConfig((String)aKey); // How about spaces?
                if (config instanceof DatabaseConfiguration) {
                    configList.add(config);
                }
            }
            catch (final BadDatabaseDefinitionException e) {
                // Null here marks an unknown name, distinct from the empty list returned for a
                // non-String key with no match.
                configList = null;
            }
        }
        return configList;
    }
    
    /**
     * Returns a fresh list copied under the read lock, empty when the identity has no entry, so
     * callers can change it without affecting the map.
     */
    public List<DataStoreConfiguration> getSharedDataStoreConfigs(final DataSourceIdentity aKey) {
        List <DataStoreConfiguration> configList = new ArrayList<DataStoreConfiguration>();
        mDBConfigurationMapLock.readLock().lock();
        try {
            if (mDBSettingsMap.containsKey(aKey)) {
                for (final DataStoreConfiguration db : mDBSettingsMap.get(aKey)) {
                    configList.add(db);
                }
            }
        } finally {
            mDBConfigurationMapLock.readLock().unlock();
        }
        return configList;
    }

    
    /**
     * Copies the identity's list under the read lock like getSharedDataStoreConfigs, but keeps
     * only DatabaseConfiguration entries and drops every other type.
     */
    private List<DatabaseConfiguration> getDbConfigList(Object aKey) {
        List <DatabaseConfiguration> configList = new ArrayList<DatabaseConfiguration>();
        mDBConfigurationMapLock.readLock().lock();
        try {
            if (mDBSettingsMap.containsKey(aKey)) {
                for (final DataStoreConfiguration db : mDBSettingsMap.get(aKey)) {
                    if(db instanceof DatabaseConfiguration) {
                        configList.add((DatabaseConfiguration) db);
                    }
                }
            }
        } finally {
            mDBConfigurationMapLock.readLock().unlock();
        }
        return configList;
    }
    
    /**
     * Builds through getConfigForDb and stores the result. The cast on return requires the built
     * configuration to be a DatabaseConfigurationImpl, and the store happens before that cast.
     */
    public DatabaseConfigurationImpl setDBConfig(final ClipboardPage aDbName,final Settings aSettings,final DataSourceManager aDataSourceManager)
        throws ConfigurationException
    {
        final DataStoreConfiguration config = getConfigForDb(aDbName, aSettings, aDataSourceManager);
        setDBConfig(config);
        return (DatabaseConfigurationImpl)config;
    }

    /**
     * Builds a configuration from a database definition page without storing it. PreferenceEntry
     * looks up the type setting for the pyRWDatabase name, CassandraNoSQL always uses the
     * Cassandra builder, and any other value (for example CouchbaseNoSQL) uses the classic
     * builder. Only classic builds go through registerDataSources, which can throw.
     */
    public DataStoreConfiguration getConfigForDb(final ClipboardPage aDefPage,final Settings aSettings,final DataSourceManager aDataSourceManager) throws ConfigurationException {
        DataStoreConfiguration config = null;

        final String aDbName = aDefPage.getString("pyRWDatabase");
        final ClipboardProperty connectMethodProperty = aDefPage.getIfPresent("pyConnectMethod");
        final String connectMethod = connectMethodProperty == null? "" : connectMethodProperty.getStringValue();
        /*
         * A missing connect method falls through to the classic database builder.
         */
        if (connectMethod.equals("PreferenceEntry")) {
            if ("CASSANDRA".equals(DataStoreConfigurationUtils.getTypeFromPreferences(aSettings, aDbName))) {
            	config = new CassandraConfigurationBuilderFromDbNameInstance(aDefPage).setSettings(aSettings).build();
            } else {
                config = new DatabaseConfigurationBuilderFromDbNameInstance(aDefPage).setSettings(aSettings).build();
                // Registering right after the build means a data source that cannot be obtained
                // fails the call before the caller stores anything.
                registerDataSources(config, aDataSourceManager);
            }
        } else if(connectMethod.equals("CassandraNoSQL")){
        	config = new CassandraConfigurationBuilderFromDbNameInstance(aDefPage).setSettings(aSettings).build();
        }
        else {
            config = new DatabaseConfigurationBuilderFromDbNameInstance(aDefPage).setSettings(aSettings).build();
            registerDataSources(config, aDataSourceManager);
        }
        return config;
    }


    /**
     * Add or replace DatabaseDef for aDBName
     */
    public void setDBConfig(final DataStoreConfiguration aConfig) {

        // A null configuration is ignored without touching either map.
        if (aConfig == null) {
            return;
        }

        List<DataStoreConfiguration> configList = null;
        final DataSourceIdentity newIdentity = aConfig.getDataSourceIdentity();
        // A configuration without a data source identity is stored only in the name map.
        if(newIdentity != null) {
            mDBConfigurationMapLock.writeLock().lock();
            try {
                if(mDBSettingsMap.containsKey(newIdentity)) {
                    configList = mDBSettingsMap.get(newIdentity);
                    
                    // Replace any existing entry with the same name so the list holds no duplicates.
                    Iterator<DataStoreConfiguration> configIter = configList.iterator();
                    while (configIter.hasNext()) {
                        final DataStoreConfiguration currentConfig = configIter.next();
                        // Matching ignores case, so for example MyDB replaces an existing mydb
                        // entry in the same identity list instead of sitting beside it.
                        if(currentConfig.getName().equalsIgnoreCase(aConfig.getName())){
                            configIter.remove();
                        }
                    }
                    configList.add(aConfig);
                    
                } else {
                    configList = new ArrayList<DataStoreConfiguration>();
                    configList.add(aConfig);
                }

                // For an existing key this puts back the same list object that was just modified
                // in place.
                mDBSettingsMap.put(newIdentity, configList);
            } finally {
                mDBConfigurationMapLock.writeLock().unlock();
            }
        }

        final String useName = StringUtils.toLowerCase(null, aConfig.getName());

        if (oLog.isDebugEnabled()) {
            // The Throwable is only there to capture the caller's stack trace in the debug log.
            oLog.debug("Adding " + useName + " to DatabaseConfigurationMap", new Throwable());
        }

        // The write lock is taken a second time for the name map. The replacement branches of
        // addOrUpdateConfigInMap hold the write lock around this call so both updates appear
        // together, which the reentrant lock allows.
        mDBConfigurationMapLock.writeLock().lock();
        try {
            mDBNameMap.put(useName, aConfig);
        } finally {
            mDBConfigurationMapLock.writeLock().unlock();
        }
    }

    /**
     * Remove the database defined by aDBName or nothing if not found.
     */
    public void removeDBConfig(final String aDBName, final Settings aSettings) {

        if (aDBName == null) {
            return;
        }

        final String useName = StringUtils.toLowerCase(null, aDBName);

        if (oLog.isDebugEnabled()) {
            oLog.debug("Removing " + aDBName + " from DatabaseConfigurationMap");
        }

        mDBConfigurationMapLock.writeLock().lock();
        try {
            // An unknown name gives null here. Since setDBConfig never stores null, contains then
            // matches no list and only the name entry lookup has any effect.
            DataStoreConfiguration dsConfig = mDBNameMap.remove(useName);
            for(Map.Entry<DataSourceIdentity, List<DataStoreConfiguration>> entry : mDBSettingsMap.entrySet()) {
                List<DataStoreConfiguration> dsConfigList = entry.getValue();
                // Comparison uses equals against the removed object, so it is dropped from every
                // identity list that holds it.
                if(dsConfigList.contains(dsConfig)) {
                    dsConfigList.remove(dsConfig);
                    // Putting back an existing key is not a structural change to the HashMap, so
                    // the entrySet iteration in progress carries on.
                    mDBSettingsMap.put(entry.getKey(), dsConfigList);
                }
            }
        } finally {
            mDBConfigurationMapLock.writeLock().unlock();
        }
    }

    /**
     * Returns a new ArrayList of all stored configurations, separate from the map, so callers can
     * modify it.
     */
    public Collection getDBDefs() {
        Collection colDBNames = null;
        mDBConfigurationMapLock.readLock().lock();
        try {
            colDBNames = mDBNameMap.values();
        } finally {
            mDBConfigurationMapLock.readLock().unlock();
        }
        return new ArrayList(colDBNames);
    }


    /**
     * @return an ArrayList of database names from mDBNameMap
     */
    public ArrayList getDatabaseNames()
    {
        // Names come back in their normalized key form, in HashMap iteration order.
        final ArrayList alNames = new ArrayList();
        
        mDBConfigurationMapLock.readLock().lock();
        try {
            final Iterator iterKeys = mDBNameMap.keySet().iterator();
            
            while(iterKeys.hasNext()) {
                alNames.add(iterKeys.next());
            }
        } finally {
            mDBConfigurationMapLock.readLock().unlock();
        }
        
        return alNames;
    }

    /**
     * Logs a report for a relational configuration: its name, then either the JNDI data source
     * name or the JDBC URL depending on the connection mechanism, then the default schema when
     * settings provide one. Any other mechanism throws IllegalStateException after only the name
     * has been logged.
     */
    private void reportBaseDBInfo(final DatabaseConfiguration aConfig)
    {
        StringBuilder reportLine = null;

        oLog.infoForced("Base database information:");

        // Each builder from StringBuilderFactory.acquire is passed to exchangeForString, and the
        // text it returns is what gets logged. The builder is not used again afterwards.
        reportLine = StringBuilderFactory.acquire(512);
        reportLine.append("\tDatabase name:\t").append(aConfig.getName());
        oLog.infoForced(StringBuilderFactory.exchangeForString(reportLine));
       
        if (aConfig.getConnectionMechanism() == DatabaseConfiguration.ConnectionMechanism.oDataSource) {
            oLog.infoForced("\tDefined by:\t" + "JNDI name");

            reportLine = StringBuilderFactory.acquire(512);
            reportLine.append("\tData source name:\t").append(aConfig.getJNDIName());
            oLog.infoForced(StringBuilderFactory.exchangeForString(reportLine));
        }
        else if (aConfig.getConnectionMechanism() == DatabaseConfiguration.ConnectionMechanism.oURL) {
            oLog.infoForced("\tDefined by:\t" + "JDBC URL");

            reportLine = StringBuilderFactory.acquire(512);
            reportLine.append("\tJDBC URL:\t").append(aConfig.getURL());
            oLog.infoForced(StringBuilderFactory.exchangeForString(reportLine));
        }
        else {
            throw new IllegalStateException(String.format("Base database is of unknown or unsupported type %s", aConfig.getConnectionMechanism()));
        }

        reportLine = StringBuilderFactory.acquire(512);
        oLog.infoForced(StringBuilderFactory.exchangeForString(reportLine));
        reportLine = StringBuilderFactory.acquire(512);
        oLog.infoForced(StringBuilderFactory.exchangeForString(reportLine));

        final String defaultSchemaFromSettings = aConfig.getDefaultSchemaFromSettings();
        if (null!=defaultSchemaFromSettings) {
            reportLine = StringBuilderFactory.acquire(512);
            reportLine.append("\tDefault Schema:\t").append(defaultSchemaFromSettings);
            oLog.infoForced(StringBuilderFactory.exchangeForString(reportLine));
        }
        
    }
    
    /**
     * Read-only view over the live list, so later loads show through it.
     */
    public List<String> getDbNamesInPrefs() {
        return Collections.unmodifiableList(mDBNamesInPrefs);
    }
    
    
    
    /**
     * Adds or replaces a definition from a database definition page. Only the CASSANDRA and
     * COUCHBASE types produce a configuration here, COUCHBASE through the classic builder; SQL and
     * anything else is logged and skipped. The two collections belong to the caller and are
     * changed in place. Unlike getConfigForDb, no data sources are registered.
     */
    public void addDbToMap(final ClipboardPage aDbPage, final List<String> aPreExistingDatabases, Set<String> aDbConnectionsToRemove, Settings aSettings, DataSourceManager aDataSourceManager) throws ConfigurationException {
        
        final String aType = getDataStoreType(aDbPage, aSettings);
        DataStoreConfiguration dbNewConfig = null;
        if ("CASSANDRA".contentEquals(aType)) {
            dbNewConfig = new CassandraConfigurationBuilderFromDbNameInstance(aDbPage).setSettings(aSettings).build();
        } else if ("COUCHBASE".contentEquals(aType)) {
        	dbNewConfig = new DatabaseConfigurationBuilderFromDbNameInstance(aDbPage).setSettings(aSettings).build();
        }
        if (dbNewConfig != null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Adding database " + aDbPage.getString("pxInsName") + " to map");
            }
  
            addOrUpdateConfigInMap(aPreExistingDatabases,
                    aDbConnectionsToRemove, aSettings, dbNewConfig);
        } else { // Given type is neither Couchbase nor Cassandra
            oLog.debug("Classic Connection Manager is not adding configuration for database %s, since it should be handled by the new Connection Manager: %s",aDbPage.getIfPresent("pxInsName"));
        } 
    }
   

    /**
     * Decides between add, keep and replace for a newly built definition. An unknown name is
     * simply stored. A known name is first dropped from preExistingDatabases. Then a
     * settings-loaded entry is always replaced, an equal definition is left alone, and a different
     * one is replaced; each replacement records the name in dbConnectionsToRemove.
     */
    private void addOrUpdateConfigInMap(final List<String> preExistingDatabases, Set<String> dbConnectionsToRemove, Settings aSettings, final DataStoreConfiguration dbNewConfig) {
       
        DataStoreConfiguration dbCurrentDef = null;
        try {
            // getDBConfig throws instead of returning null, so the catch below is what produces
            // the null that marks a new name.
            dbCurrentDef = getDBConfig(dbNewConfig.getName());
            
        } catch(final BadDatabaseDefinitionException bddEx) {
            dbCurrentDef = null;
        }
            
        if (dbCurrentDef == null) { /* The null case */
            if (oLog.isDebugEnabled()) {
                oLog.debug("Added new database definition: " + dbNewConfig.getName());
            }

            setDBConfig(dbNewConfig);
        } else {
            // List.remove compares with equals, so the caller's entry must match this name exactly
            // to be dropped.
            preExistingDatabases.remove(dbNewConfig.getName());
            // This check comes before the equality test, so a settings-loaded entry is replaced
            // even when it equals the new definition.
            if (getDbNamesInPrefs().contains(StringUtils.toLowerCase(null, dbNewConfig.getName()))) {
                oLog.info("Definition mismatch detected for database " + dbCurrentDef.getName() + ", the entry in the Data-Admin-DB-Table will be used.");

                final String aDBName = dbNewConfig.getName();
                dbConnectionsToRemove.add(aDBName);
                // Holding the write lock across the remove and the set makes the swap atomic for
                // other users of the lock. removeDBConfig and setDBConfig take the same lock
                // again, which ReentrantReadWriteLock permits for the owning thread.
                mDBConfigurationMapLock.writeLock().lock();
                try {
                    removeDBConfig(aDBName, aSettings);
                    setDBConfig(dbNewConfig);
                } finally {
                    mDBConfigurationMapLock.writeLock().unlock();
                }

            } else if (dbCurrentDef.equals(dbNewConfig)) { /* Same as the current definition */
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Definition of " + dbNewConfig.getName() + " is unchanged.");
                }
            } else { /* Rule instance exists but has different definition */

                if (oLog.isDebugEnabled()) {
                    oLog.debug("Updating database definition: " + dbNewConfig.getName());
                }

                // The current definition was found under the new name's key, so removing by its
                // own name clears that same key before the new definition is stored.
                final String aDBName = dbCurrentDef.getName();
                dbConnectionsToRemove.add(aDBName);
                mDBConfigurationMapLock.writeLock().lock();
                try {
                    removeDBConfig(aDBName, aSettings);
                    setDBConfig(dbNewConfig);
                } finally {
                    mDBConfigurationMapLock.writeLock().unlock();
                }
            }
        }
    }
    
    /**
     * Maps the page's connect method to a type string. PreferenceEntry reads
     * database/databases/<pyRWDatabase>/type from settings and falls back to SQL when it is unset.
     * The two NoSQL methods map to COUCHBASE and CASSANDRA, and anything else is SQL, so the
     * result is never null.
     */
    private String getDataStoreType(final ClipboardPage aDbPage, Settings aSettings) {
        
        final String sConnectMethod = aDbPage.getString("pyConnectMethod");
        final String aType;
        // Reads the pyRWDatabase property the same way getConfigForDb does.
        final String settingName = "database/databases/" + aDbPage.getString("pyRWDatabase") + "/type";
        if ("PreferenceEntry".contentEquals(sConnectMethod)) {
            // Example: a PreferenceEntry page whose settings give type CASSANDRA yields CASSANDRA.
            // With no type setting the result is SQL, and addDbToMap then skips the page.
            aType = aSettings.getSetting(settingName) == null? "SQL" : aSettings.getSetting(settingName);
        }
        else if ("CouchbaseNoSQL".contentEquals(sConnectMethod)) {
            aType = "COUCHBASE";
        }
        else if ("CassandraNoSQL".contentEquals(sConnectMethod)) {       	
        	aType = "CASSANDRA";
        } else {
            aType = "SQL";
        }
        return aType;
    }

    /**
     * Only RDBMS_VIA_DATA_SOURCE configurations register anything, in the order read-only,
     * primary, admin. Read-only and admin are attempted only when their JNDI name is not blank,
     * while the primary is always attempted. The first failure logs a warning and throws, so later
     * registrations are not tried.
     */
    private static void registerDataSources(DataStoreConfiguration config, final DataSourceManager dataSourceManager) throws ConfigurationException {
        if (config.getType() == DataStoreType.RDBMS_VIA_DATA_SOURCE) {
            DatabaseConfiguration dbConfig = (DatabaseConfiguration) config;
            if (!StringUtils.isBlank(dbConfig.getReadOnlyJNDIName()) &&
                    !dataSourceManager.registerDatabase(
                            config.getName(),
                            dbConfig.getReadOnlyJNDIName(),
                            dbConfig.getReadOnlyUserName(),
                            dbConfig.getReadOnlyPassword(),
                            dbConfig.getJDBCProperties(),
                            true))
            {    
                DatabaseConfigurationImpl.oLog.warnForced("The read-only data source for %s could not be obtained", config.getName());
                throw cannotRegisterDataSourceException(
                        config.getName(),
                        "The read-only data source for this database defitinition could not be obtained"
                        );
            }

            // All three registrations use the configuration's name and its one set of JDBC
            // properties, differing only in JNDI name and credentials.
            if (!dataSourceManager.registerDatabase(
                    dbConfig.getName(),
                    dbConfig.getJNDIName(),
                    dbConfig.getUserName(),
                    dbConfig.getPassword(),
                    dbConfig.getJDBCProperties(),
                    true))
            {
                DatabaseConfigurationImpl.oLog.warnForced("The DataSource(s) for " + config.getName() + " could not be obtained");
                throw cannotRegisterDataSourceException(
                        config.getName(),
                        "The data source for this database defitinition could not be obtained"
                        );
            }

            if (!StringUtils.isBlank(dbConfig.getAdminJNDIName())
                    && !dataSourceManager.registerDatabase(
                            dbConfig.getName(), 
                            dbConfig.getAdminJNDIName(), 
                            dbConfig.getAdminUserName(), 
                            dbConfig.getAdminPassword(), 
                            dbConfig.getJDBCProperties(),
                            true))
            {
                DatabaseConfigurationImpl.oLog.warnForced("The DataSource(s) for " + dbConfig.getName() + " could not be obtained");
                throw cannotRegisterDataSourceException(
                        dbConfig.getName(),
                        "The admin data source for this database defitinition could not be obtained"
                        );
            }
        } 
    }
   
    /**
     * Returned rather than thrown, so each call site reads as a throw and the compiler sees that
     * control ends there.
     */
    private static BadDatabaseDefinitionException cannotRegisterDataSourceException(String name, String aBadConfigDescr) {
        return new BadDatabaseDefinitionException(name, aBadConfigDescr, "Problem getting connection information for database " + name, 20);
    }

	/**
	 * Hands out the internal map itself, not a copy, so reads and changes through it bypass
	 * mDBConfigurationMapLock and the one-entry-per-name rule that setDBConfig keeps.
	 */
	public Map<DataSourceIdentity, List<DataStoreConfiguration>> mDBSettingsMap(){
        return mDBSettingsMap;
    }
	
	/**
	 * Walks the name map rather than the identity map, producing one bean per named
	 * DatabaseConfigurationImpl, so several beans can carry the same identity. Other configuration
	 * types are skipped.
	 */
	public List<ConfigurationInformationBeanImpl> getConfigurationInformationListForDSIdentity() {
		 
		List<ConfigurationInformationBeanImpl> configInformationBeanList = new ArrayList<ConfigurationInformationBeanImpl>(); 
		mDBConfigurationMapLock.readLock().lock();
		try {
			for(String dsIdentity : mDBNameMap.keySet()) {
				DataStoreConfiguration dsConfig = mDBNameMap.get(dsIdentity);
				if(dsConfig instanceof DatabaseConfigurationImpl){
					configInformationBeanList.add(getConfigurationInformationBean(dsConfig));
				}
			}
		} finally {
			mDBConfigurationMapLock.readLock().unlock();
		}
		return configInformationBeanList;
	}

	/**
	 * The caller's instanceof check is what makes both casts hold. The reserved connection count
	 * is passed as a string, and every bean is labeled Classic.
	 */
	private ConfigurationInformationBeanImpl getConfigurationInformationBean(
			DataStoreConfiguration dsConfig) {
		ConfigurationInformationBeanImpl configurationInformationBeanImpl = new ConfigurationInformationBeanImpl();
		DataSourceIdentity dsIdentity = ((DatabaseConfigurationImpl)dsConfig).getDataSourceIdentity();
		DataSourceIdentityWrapper dsWrapper = new DataSourceIdentityWrapper(dsIdentity);
		configurationInformationBeanImpl.setDbName(dsConfig.getName());
		configurationInformationBeanImpl.setDataSourceIdentityWrapper(dsWrapper);
		configurationInformationBeanImpl.setReservedConnectionCount(String.valueOf(((DatabaseConfigurationImpl)dsConfig).getReservedConnectionCount()));
		configurationInformationBeanImpl.setType("Classic");
		return configurationInformationBeanImpl;
	}
}
