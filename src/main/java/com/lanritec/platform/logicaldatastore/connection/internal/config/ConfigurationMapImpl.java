/*
 * Keeps three maps in step under one read-write lock: connection configurations keyed by name and
 * purpose, and access configurations and definitions keyed by the lower-cased name, along with the
 * set of names already looked up. initialize passes every page the finder returns to
 * registerDbName, which parses the page, picks the first accepting data store, builds all
 * configurations and only then swaps out the name's old entries under the write lock. Lookups
 * prime the name asked for, resolve inheritance under the read lock, prime the resolved name and
 * then read a map, taking and releasing the lock at each step.
 */
package com.lanritec.platform.logicaldatastore.connection.internal.config;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStore;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStores;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationInformationBean;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.logicaldatastore.connection.config.DataAdminDbNameFinder;
import com.lanritec.platform.logicaldatastore.connection.config.DataSourceConfigurationKey;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.message.MessageKey;
import com.lanritec.platform.pegaconfig.ConfigurationParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The data source configurations of the Data-Admin-DB-Name definitions, per logical database name
 * and data source purpose. Each definition is handed to the physical data store that accepts its
 * connect method and type, which builds the connection and access configurations; a definition
 * that inherits from another database is recorded with its parent, and every lookup follows the
 * inheritance to the database whose connection configuration it uses. Definitions of the
 * PreferenceEntry method take their settings from the configuration (prconfig) rather than from
 * the page. A name asked for and not defined is looked up once in the configuration, so a
 * database defined there only is known as well.
 */
public class ConfigurationMapImpl implements ConfigurationMap
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ConfigurationMapImpl.class);

  /**
   * storeFor takes the first store in this collection's iteration order that accepts a definition,
   * so when several would accept, that order decides.
   */
  private final PhysicalDataStores stores;

  /**
   * Built in the constructor over the same Configuration that prime binds from, so page parsing
   * and configuration-only definitions read one source.
   */
  private final DataAdminDbNameParser parser;

  /**
   * Read by prime, which binds the settings of a definition built from a bare name from it.
   */
  private final Configuration config;

  /**
   * Keyed by the database name as the definition gives it, while the access and definition maps
   * use the lower-cased form from key().
   */
  private final Map<DataSourceConfigurationKey, DataSourceConfiguration> configurations;

  /** Access configurations by lower-cased database name. */
  private final Map<String, AccessConfiguration> accessConfigurations;

  /** Definitions by lower-cased database name, inherited ones included. */
  private final Map<String, DataAdminDbName> dbNames;

  /** Lower-cased names already looked up in the configuration. */
  private final Set<String> primed = new HashSet<>();

  /**
   * Guards the three maps and the primed set: reads take the read lock and changes take the write
   * lock. A ReentrantReadWriteLock cannot turn a held read lock into a write lock, which is why
   * prime releases the read lock before it takes the write lock.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * The injected maps are stored without copying, so entries already in them count as registered
   * and every change made here goes into those same map objects.
   */
  @Inject
  public ConfigurationMapImpl(PhysicalDataStores stores, Configuration config,
      Map<DataSourceConfigurationKey, DataSourceConfiguration> configurations, Map<String, AccessConfiguration> accessConfigurations,
      Map<String, DataAdminDbName> dbNames)
  {
    this.stores = stores;
    this.config = config;
    this.parser = new DataAdminDbNameParser(config);
    this.configurations = configurations;
    this.accessConfigurations = accessConfigurations;
    this.dbNames = dbNames;
  }

  /**
   * Locale.ROOT keeps the lowered key independent of the default locale; under a Turkish locale,
   * for example, "I" would become a dotless i. A null name throws NullPointerException here.
   */
  private static String key(String dbName)
  {
    return dbName.toLowerCase(Locale.ROOT);
  }

  @Override
  public void initialize(DataAdminDbNameFinder finder)
  {
    // Only adds or replaces entries; names that are registered but absent from the finder's result
    // stay in place.
    initializeSetOfDbNames(finder.findAll());
  }

  @Override
  public void initializeSetOfDbNames(Set<ClipboardPage> pages)
  {
    for (ClipboardPage page : pages)
    {
      try
      {
        // If two pages define the same name, the one that comes later in the set's iteration order
        // wins, since each registration replaces the entries before it.
        registerDbName(page);
      }
      catch (RuntimeException e)
      {
        // One faulty definition does not keep the others out.
        oLog.error("Could not register database definition " + page.getString("pyRWDatabase"), e);
      }
    }
  }

  @Override
  public Optional<DataSourceConfigurationDescriptor> registerDbName(ClipboardPage page)
  {
    // Runs before parsing and before the write lock is taken, so the lock is held only while the
    // maps change.
    new ComponentUtilitiesBridge().cleanUnusedPropertiesFromPage(page);
    DataAdminDbName dbName = parser.dbNameFromPage(page);
    lock.writeLock().lock();
    try
    {
      // An inherited definition gets no configurations of its own: old entries for the name are
      // dropped and only the definition is kept, for lookups to follow to its parent. The
      // definition itself is returned, which the Optional's type shows to be a descriptor as well.
      if (dbName.isInherited())
      {
        unregister(dbName.getDatabase());
        dbNames.put(key(dbName.getDatabase()), dbName);
        return Optional.of(dbName);
      }
      PhysicalDataStore store = storeFor(dbName);
      // PreferenceEntry definitions are described from the parsed definition and every other
      // method from the page, both in the descriptor class the chosen store asks for.
      DataSourceConfigurationDescriptor descriptor = dbName.getConnectMethod() == DataAdminDbName.ConnectMethod.PreferenceEntry
          ? parser.descriptorForDbName(dbName, store.getConfigurationDescriptorClass())
          : parser.descriptorForPage(page, store.getConfigurationDescriptorClass());
      register(dbName, store, descriptor);
      // A failure in storeFor, the parser or register propagates after the lock is released, and
      // the name's earlier registration stays in place.
      return Optional.of(descriptor);
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  private PhysicalDataStore storeFor(DataAdminDbName dbName)
  {
    // A null connect method is passed on as null, and each store decides whether it accepts that.
    String connectMethod = dbName.getConnectMethod() == null ? null : dbName.getConnectMethod().name();
    for (PhysicalDataStore store : stores.stores())
    {
      if (store.accept(connectMethod, dbName.getType()))
      {
        return store;
      }
    }
    // Reached only when no store accepted. registerDbName lets this exception through, while prime
    // catches it and leaves the name unknown.
    throw new ConfigurationException(LogicalDataStoreImpl.messageFinder().get(new MessageKey(LogicalDataStoreImpl.DATA_ADMIN_DB_NAME,
        "DataStore-DataStoreConfiguration-NotFound")), dbName.getDatabase());
  }

  /** Builds the configurations of every purpose the descriptor defines; the caller holds the write lock. */
  private void register(DataAdminDbName dbName, PhysicalDataStore store, DataSourceConfigurationDescriptor descriptor)
  {
    String name = dbName.getDatabase();
    List<DataSourcePurpose> purposes = new ArrayList<>();
    // STANDARD is always built, and the other purposes only when the store finds them in the
    // descriptor; a descriptor with admin settings only gives [STANDARD, ADMIN] and two connection
    // configurations.
    purposes.add(DataSourcePurpose.STANDARD);
    if (store.doesDescriptorHaveAdminDefined(descriptor))
    {
      purposes.add(DataSourcePurpose.ADMIN);
    }
    if (store.doesDescriptorHaveReadOnlyDefined(descriptor))
    {
      purposes.add(DataSourcePurpose.READONLY);
    }
    if (store.doesDescriptorHaveMaintenanceDefined(descriptor))
    {
      purposes.add(DataSourcePurpose.MAINTENANCE);
    }
    Map<DataSourceConfigurationKey, DataSourceConfiguration> built = new HashMap<>();
    for (DataSourcePurpose purpose : purposes)
    {
      built.put(new DataSourceConfigurationKey(name, purpose), store.buildConnectionConfiguration(descriptor, purpose));
    }
    AccessConfiguration access = store.buildAccessConfiguration(descriptor);
    // Stored only once everything is built, so a failing definition leaves nothing half made.
    unregister(name);
    // unregister has just cleared every purpose, so a purpose the new definition no longer has
    // disappears instead of keeping its old configuration.
    configurations.putAll(built);
    accessConfigurations.put(key(name), access);
    dbNames.put(key(name), dbName);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Registered database %s on data store %s for %s", name, store.name(), purposes);
    }
  }

  @Override
  public void unregisterDbName(String dbName)
  {
    lock.writeLock().lock();
    try
    {
      // Removes the name from the three maps but not from primed, so a later lookup does not
      // reload it from the configuration. Definitions that inherit from it stay, and then resolve
      // to a name with no configuration.
      unregister(dbName);
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  private void unregister(String dbName)
  {
    // Every purpose is removed, not only those that were registered, because removing an absent
    // key changes nothing.
    for (DataSourcePurpose purpose : DataSourcePurpose.values())
    {
      configurations.remove(new DataSourceConfigurationKey(dbName, purpose));
    }
    accessConfigurations.remove(key(dbName));
    dbNames.remove(key(dbName));
  }

  /**
   * Looks a database that is not defined up in the configuration (prconfig), once per name, and
   * registers it when a data store accepts it there.
   */
  private void prime(String dbName)
  {
    lock.readLock().lock();
    try
    {
      // Fast path under the shared lock: a name that is known or was already tried needs no write
      // lock.
      if (dbNames.containsKey(key(dbName)) || primed.contains(key(dbName)))
      {
        return;
      }
    }
    finally
    {
      lock.readLock().unlock();
    }
    lock.writeLock().lock();
    try
    {
      // Checked again under the write lock because another thread may have primed or registered
      // the name between the two locks. primed.add marks the name before the attempt, so a failed
      // attempt is not repeated.
      if (!primed.add(key(dbName)) || dbNames.containsKey(key(dbName)))
      {
        return;
      }
      // A definition made from the name alone, with the PreferenceEntry method; the
      // ConfigurationParser then fills in its settings from config.
      DataAdminDbName dbName0 = new DataAdminDbName(dbName, DataAdminDbName.ConnectMethod.PreferenceEntry, null);
      new ConfigurationParser(DataAdminDbName.class).bind(dbName0, config);
      PhysicalDataStore store = storeFor(dbName0);
      register(dbName0, store, parser.descriptorForDbName(dbName0, store.getConfigurationDescriptorClass()));
    }
    catch (RuntimeException e)
    {
      // Any runtime failure, including no accepting store, only leaves the name unknown: lookups
      // then return null and knowsDbName returns false.
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Database %s is not defined in the configuration: %s", dbName, e.getMessage());
      }
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }

  @Override
  public String resolveDbNameForConnectionConfiguration(String dbName)
  {
    if (dbName == null)
    {
      // A null name is passed through, because key() would throw on it.
      return null;
    }
    lock.readLock().lock();
    try
    {
      String resolved = dbName;
      Set<String> seen = new HashSet<>();
      DataAdminDbName def = dbNames.get(key(resolved));
      // Follows the inheritance to the database whose connection configuration is used; a cycle
      // stops at the name seen twice.
      while (def != null && def.isInherited() && def.getInheritedDbName() != null && seen.add(key(resolved)))
      {
        resolved = def.getInheritedDbName();
        def = dbNames.get(key(resolved));
      }
      return resolved;
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  @Override
  public DataSourceIdentity identityForDbName(String dbName, DataSourcePurpose dsPurpose)
  {
    DataSourceConfiguration configuration = configForDbName(dbName, dsPurpose);
    // null when nothing is registered for the resolved name and purpose.
    return configuration == null ? null : configuration.identity();
  }

  @Override
  public DataSourceConfiguration configForDbName(String dbName, DataSourcePurpose dsPurpose)
  {
    // Both the asked and the resolved name are primed, since an inherited definition's parent may
    // be defined only in the configuration; when the names are equal the second call returns at
    // once. The lock is released between these steps, so a concurrent change can fall between
    // them.
    prime(dbName);
    String resolved = resolveDbNameForConnectionConfiguration(dbName);
    prime(resolved);
    lock.readLock().lock();
    try
    {
      return configurations.get(new DataSourceConfigurationKey(resolved, dsPurpose));
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  @Override
  public AccessConfiguration getAccessConfigurationForDbName(String dbName)
  {
    // Same prime, resolve, prime order as configForDbName, so an inherited name gets its parent's
    // access configuration.
    prime(dbName);
    String resolved = resolveDbNameForConnectionConfiguration(dbName);
    prime(resolved);
    lock.readLock().lock();
    try
    {
      return accessConfigurations.get(key(resolved));
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  @Override
  public boolean knowsDbName(String dbName)
  {
    // Only the name itself is primed and inheritance is not followed, so an inherited name counts
    // as known even when its parent has no configuration.
    prime(dbName);
    lock.readLock().lock();
    try
    {
      return dbNames.containsKey(key(dbName));
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  @Override
  public boolean knowsDbNameAndPurpose(String dbName, DataSourcePurpose dsPurpose)
  {
    // Unlike knowsDbName this follows inheritance, so it is false for an inherited name whose
    // parent lacks that purpose.
    return configForDbName(dbName, dsPurpose) != null;
  }

  @Override
  public Map<DataSourceConfigurationKey, DataSourceConfiguration> configMap()
  {
    lock.readLock().lock();
    try
    {
      // A snapshot copied under the read lock and wrapped read-only, so callers can iterate it
      // while registrations go on.
      return Collections.unmodifiableMap(new HashMap<>(configurations));
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  @Override
  public List<ConfigurationInformationBean> getConfigurationInformation()
  {
    List<ConfigurationInformationBean> beans = new ArrayList<>();
    lock.readLock().lock();
    try
    {
      for (Map.Entry<DataSourceConfigurationKey, DataSourceConfiguration> e : configurations.entrySet())
      {
        ConfigurationInformationBeanImpl bean = new ConfigurationInformationBeanImpl();
        String name = e.getKey().getDataAdminDbName();
        // The definition is found by the name stored in the configuration key; when there is none,
        // type and connection type stay unset on the bean.
        DataAdminDbName def = dbNames.get(key(name));
        bean.setDbName(name);
        bean.setDataSourcePurpose(e.getKey().getDataSourcePurpose());
        bean.setDataSourceIdentity(e.getValue().identity());
        bean.setPrefix(e.getValue().prefix());
        if (def != null)
        {
          bean.setType(def.getType());
          bean.setConnectionType(def.getConnectMethod() == null ? null : def.getConnectMethod().name());
        }
        beans.add(bean);
      }
    }
    finally
    {
      lock.readLock().unlock();
    }
    return beans;
  }

  @Override
  public void loadBelvaRexConfigurationForBootstrap()
  {
    // The rules database is defined in the configuration (prconfig) at bootstrap, before any
    // Data-Admin-DB-Name instance can be read from it.
    String base = ConnectionManagerConstantsImpl.getInstance().getBaseDBName();
    lock.writeLock().lock();
    try
    {
      // Clearing both the primed mark and the definition makes prime read the base database from
      // the configuration again. Its connection and access configurations stay until a successful
      // register replaces them.
      primed.remove(key(base));
      dbNames.remove(key(base));
    }
    finally
    {
      lock.writeLock().unlock();
    }
    prime(base);
  }
}
