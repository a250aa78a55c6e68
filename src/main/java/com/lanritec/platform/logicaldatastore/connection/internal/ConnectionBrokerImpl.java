package com.lanritec.platform.logicaldatastore.connection.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.ConnectionManager;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStore;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStores;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.logicaldatastore.connection.internal.config.LogicalLayerListener;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.logicaldatastore.internal.RequestImpl;
import com.lanritec.platform.message.MessageKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * The class representing the entry point to the Datastore Implementation.
 */
public final class ConnectionBrokerImpl implements ConnectionBroker {
  // 1. Static & Constants
  // ------------------------------------------------------------------------------------------------------------------

  private static final String VERSION = ModuleVersion.register("$Id:$");

  // 2. Instance variables
  // --------------------------------------------------------------------------------------------------------------

  private final ConfigurationMap configMap;
  /**
   * Keyed by the exact runtime class of an identity, so a subclass of a supported identity class
   * finds no entry. When two stores claim the same class, the one listed later in the stores wins.
   */
  private final Map<Class<? extends DataSourceIdentity>, PhysicalDataStore> dataStoreMap = new HashMap<>();

  // 3. Constructors
  // --------------------------------------------------------------------------------------------------------------

  /**
   * Constructs an instance through dependency injection.
   *
   * @param stores     A {@link  PhysicalDataStores} instance
   * @param configMap  A {@link  ConfigurationMap} instance
   */
  @Inject
  @VisibleForTesting
  public ConnectionBrokerImpl(PhysicalDataStores stores, ConfigurationMap configMap) {
    this.configMap = configMap;
    // The map is filled once here and never changed afterwards; the broker only reads it after
    // construction.
    createDataStoreMap(stores);
  }

  // 4. Public API Methods (incl Getters/Setters)
  // ------------------------------------------------------------------------------------------------

  /**
   * Gets the connection associated with the requested data source name and purpose
   *
   * @param dbName               database name
   * @param dsPurpose            purpose of the data source
   * @param dsFallbackPurposes   An optional fall-back purpose used if the dsPurpose doesn't give us a configuration
   * @return The connection associated with the database name
   */
  @Override
  public Connection getConnection(String dbName, DataSourcePurpose dsPurpose, DataSourcePurpose... dsFallbackPurposes) {
    if (dsPurpose == null) {
      // A null primary purpose is rejected before any lookup. Fallback purposes are not checked
      // for null.
      throw new IllegalStateException(String.format("Missing DataSourcePurpose argument needed to lookup DataSourceIdentity for db name: %s", dbName));
    }

    //Create a consecutive list of all purposes
    List<DataSourcePurpose> purposeList = new ArrayList<>();
    purposeList.add(dsPurpose);
    // The primary purpose is tried first, then the fallbacks in the order given. For example, (P,
    // F1, F2) is tried as P, then F1, then F2.
    purposeList.addAll(Arrays.asList(dsFallbackPurposes));
    DataSourceConfiguration config = null;
    //iterate all purposes
    for (DataSourcePurpose purpose : purposeList) {
      //if configuration map knows purpose, then get its config and stop at the first one found
      if (configMap.knowsDbNameAndPurpose(dbName, purpose)) {
        config = configMap.configForDbName(dbName, purpose);
      }
      // Stops at the first purpose that yields a non-null configuration. A purpose that is known
      // but maps to null falls through to the next one.
      if (config != null) {
        break;
      }
    }
    if (config == null) {
      // No purpose matched the database name, including when no fallbacks were given.
      throw new ConfigurationException(LogicalDataStoreImpl.messageFinder().get(new MessageKey("Data-Admin-DB-Name", "DataStore-DataStoreConfiguration-NotFound")), dbName);
    }

    // Lookup by the identity's concrete class; a class no store declared leads to the
    // IllegalStateException below.
    PhysicalDataStore dataStore = dataStoreMap.get(config.identity().getClass());
    ConnectionManager connectionManager = dataStore == null ? null : dataStore.connectionManager();
    if (connectionManager != null) {
      return connectionManager.get(config, new RequestImpl(dbName));
    }
    throw new IllegalStateException(String.format("Encountered unknown type of DataSourceIdentity: %s", config.identity()));
  }

  /**
   * Creates a {@link Map} from each supported identity class to its {@link PhysicalDataStore}.
   */
  private void createDataStoreMap(PhysicalDataStores stores) {
    for (PhysicalDataStore store : stores.stores()) {
      Set<Class<? extends DataSourceIdentity>> supportedIdentities = store.getSupportedIdentities();
      for (Class<? extends DataSourceIdentity> identityClass : supportedIdentities) {
        dataStoreMap.put(identityClass, store);
      }
    }
  }

  /**
   * Registers an instance with the specified {@link DataStoreListener}.
   *
   * @param aDataStoreListener the {@link DataStoreListener} to register.
   */
  @Override
  public void registerListener(DataStoreListener aDataStoreListener) {
    // wrap it with a logical layer...
    DataStoreListener logicalListener = new LogicalLayerListener(aDataStoreListener);
    // One store can back several identity classes, so values are deduplicated to register the
    // listener only once per store.
    Set<PhysicalDataStore> uniqueDataStores = new HashSet<>(dataStoreMap.values());
    for(PhysicalDataStore dataStore: uniqueDataStores) {
      ConnectionManager manager = dataStore.connectionManager();
      manager.registerListener(logicalListener);
    }
  }

  /**
   * Shuts down the connection manager of each distinct data store.
   */
  @Override
  public void shutdown() {
    // Deduplicated for the same reason as in registerListener, so each connection manager is shut
    // down exactly once.
    Set<PhysicalDataStore> dsStoreSet = new HashSet<>();
    Iterator<Map.Entry<Class<? extends DataSourceIdentity>, PhysicalDataStore>> it = dataStoreMap.entrySet().iterator();
    while(it.hasNext() ) {
      Map.Entry<Class<? extends DataSourceIdentity>, PhysicalDataStore> next = it.next();
      dsStoreSet.add(next.getValue());
    }
    for(PhysicalDataStore dsStore: dsStoreSet) {
      dsStore.connectionManager().shutdown();
    }
  }
}
