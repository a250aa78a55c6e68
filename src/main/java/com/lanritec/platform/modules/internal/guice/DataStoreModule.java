/*
 * Wires the data-store layer into Guice. PhysicalDataStores, DataStore, the metadata API, the JDBC
 * configuration factory and the ID generation services each get one shared instance per injector.
 * Three named providers build the JDBC, Cassandra and search physical stores on request. The ID
 * query builder is chosen once, from the database type that getDbType reads from the engine, so
 * the engine must be able to report that type before the builder is first requested.
 * DataStoreSettings are bound from Configuration again on every injection rather than cached.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastore.DataStore;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStore;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStores;
import com.lanritec.platform.datastore.connection.internal.DataStoreSettings;
import com.lanritec.platform.datastore.connection.internal.cassandra.CassandraConnectionManager;
import com.lanritec.platform.datastore.connection.internal.config.PhysicalDataStoresImpl;
import com.lanritec.platform.datastore.connection.internal.config.cassandra.CassandraStore;
import com.lanritec.platform.datastore.connection.internal.config.jdbc.JdbcConfigurationFactory;
import com.lanritec.platform.datastore.connection.internal.config.jdbc.JdbcStore;
import com.lanritec.platform.datastore.connection.internal.config.search.SearchStore;
import com.lanritec.platform.datastore.connection.internal.jdbc.JdbcConnectionManager;
import com.lanritec.platform.datastore.connection.internal.search.SearchConnectionManager;
import com.lanritec.platform.datastore.id.IDGenerationPersistanceService;
import com.lanritec.platform.datastore.id.IDGenerationSettings;
import com.lanritec.platform.datastore.id.internal.GenericIDGenerationQueryBuilder;
import com.lanritec.platform.datastore.id.internal.IDGenerationAsyncLogger;
import com.lanritec.platform.datastore.id.internal.IDGenerationDriftDetector;
import com.lanritec.platform.datastore.id.internal.IDGenerationLogger;
import com.lanritec.platform.datastore.id.internal.IDGenerationPersistanceServiceImpl;
import com.lanritec.platform.datastore.id.internal.IDGenerationQueryBuilder;
import com.lanritec.platform.datastore.id.internal.IDGenerationQueryBuilderMSQL;
import com.lanritec.platform.datastore.id.internal.IDGenerationQueryBuilderOracle;
import com.lanritec.platform.datastore.id.internal.IDGenerationQueryBuilderPostgres;
import com.lanritec.platform.datastore.id.internal.IDGenerationSettingsImpl;
import com.lanritec.platform.datastore.id.internal.NodeIdProvider;
import com.lanritec.platform.datastore.id.internal.NodeIdProviderFromNodePage;
import com.lanritec.platform.datastore.internal.DataStoreImpl;
import com.lanritec.platform.datastore.metadata.DatastoreMetadataAPI;
import com.lanritec.platform.datastore.metadata.RDBMetadataAPIImpl;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.search.internal.ESIndexNameProvider;

import javax.inject.Named;

public class DataStoreModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Package-visible logger; getDbType uses it to record a failure to read the database type before
   * rethrowing.
   */
  final static LogHelper oLog = new LogHelper(DataStoreModule.class);


  @Override
  protected void configure()
  {

    // Scoping the implementation class and then linking the interface to it makes both keys
    // resolve to the same single instance. The data store, metadata API, ID settings, persistence
    // service and node ID provider below use the same pattern.
    bind(PhysicalDataStoresImpl.class).in(Singleton.class);
    bind(PhysicalDataStores.class).to(PhysicalDataStoresImpl.class);

    bind(DataStoreImpl.class).in(Singleton.class);
    bind(DataStore.class).to(DataStoreImpl.class);

    // library initialization
    bind(JdbcConfigurationFactory.class).in(Singleton.class);
    bind(RDBMetadataAPIImpl.class).in(Singleton.class);
    bind(DatastoreMetadataAPI.class).to(RDBMetadataAPIImpl.class);

    // Generation of ID's
    bind(IDGenerationSettingsImpl.class).in(Singleton.class);
    bind(IDGenerationSettings.class).to(IDGenerationSettingsImpl.class);
    // Scopes.SINGLETON and the Singleton annotation class give the same scope here.
    bind(IDGenerationDriftDetector.class).in(Scopes.SINGLETON);
    bind(IDGenerationAsyncLogger.class).in(Singleton.class);
    // A request for the IDGenerationLogger interface receives the singleton async logger bound
    // just above.
    bind(IDGenerationLogger.class).to(IDGenerationAsyncLogger.class);
    bind(IDGenerationPersistanceServiceImpl.class).in(Singleton.class);
    bind(NodeIdProviderFromNodePage.class).in(Singleton.class);
    bind(NodeIdProvider.class).to(NodeIdProviderFromNodePage.class);
    bind(IDGenerationPersistanceService.class).to(IDGenerationPersistanceServiceImpl.class);
  }


  /**
   * Scoped as a singleton, so getDbType runs once per injector, on the first request. If it
   * throws, that provisioning fails and the PRRuntimeException comes back through Guice. Example:
   * a type code of 4 yields the Oracle builder, while any code outside the three listed, such as
   * 2, falls to the generic builder.
   */
  @Provides
  @Singleton
  public IDGenerationQueryBuilder provideIdGenerationService(PRDataProviderForModules dataProviderForModules, IDGenerationDriftDetector idGenerationDriftDetector, IDGenerationLogger idGenerationLogger, IDGenerationSettings idGenerationSettings)
  {

    // database type codes: 1 = MS SQL, 4 = Oracle, 6 = Postgres
    switch (getDbType())
    {
      case 1:
        return new IDGenerationQueryBuilderMSQL();
      case 4:
        return new IDGenerationQueryBuilderOracle();
      case 6:
        return new IDGenerationQueryBuilderPostgres();
      default:
        return new GenericIDGenerationQueryBuilder();
    }
  }


  /**
   * Unscoped, so every injection of DataStoreSettings calls Configuration.bind again.
   */
  @Provides
  public DataStoreSettings provideConfig(Configuration config)
  {
    return config.bind(DataStoreSettings.class);
  }


  /**
   * No scope is set on the three named store providers, so each injection point gets its own store
   * object built around the connection manager it is handed.
   */
  @Provides
  @Named("JdbcStore")
  public PhysicalDataStore provideJdbcStore(JdbcConnectionManager connectionManager,
                            DataStoreSettings dsSettings,
                            JdbcConfigurationFactory factory)
  {
    return new JdbcStore(connectionManager, dsSettings, factory);
  }


  @Provides
  @Named("CassandraStore")
  public PhysicalDataStore provideCassandraStore(CassandraConnectionManager connectionManager)
  {
    return new CassandraStore(connectionManager);
  }


  @Provides
  @Named("SearchStore")
  public PhysicalDataStore provideSearchStore(SearchConnectionManager connectionManager, ESIndexNameProvider indexNameProvider)
  {
    return new SearchStore(connectionManager, indexNameProvider);
  }

  /**
   * Public instance method that the builder switch calls on this module, so a subclass overriding
   * it changes which query builder is produced.
   */
  @VisibleForTesting
  public int getDbType()
  {
    try
    {
      return PREngineProvider.getDataForModules().getDatabaseType();
    }
    catch (DatabaseException e)
    {
      // A DatabaseException is logged as fatal and rethrown unchecked with the same message and
      // cause, so no query builder is produced without a known database type.
      oLog.fatal("Wasn't able to get the database type! This is a catastrophic system error.", e);
      throw new PRRuntimeException("Wasn't able to get the database type! This is a catastrophic system error.", e);
    }
  }

}
