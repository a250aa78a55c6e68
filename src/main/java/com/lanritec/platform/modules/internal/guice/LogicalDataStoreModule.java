/*
 * Binds the logical data store's configuration map, connection broker, query execution,
 * transaction handling, ID generation and metadata services, and supplies three map types through
 * provider methods. Most services are singletons, usually by scoping the concrete class and
 * linking the interface to it so that both keys share one instance. Transactions differ: the
 * provider is a singleton, but Transaction itself is unscoped. The query pipeline and the three
 * maps are unscoped too.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.logicaldatastore.LogicalDataStore;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.logicaldatastore.connection.config.DataSourceConfigurationKey;
import com.lanritec.platform.logicaldatastore.connection.internal.ConnectionBrokerImpl;
import com.lanritec.platform.logicaldatastore.connection.internal.config.ConfigurationMapImpl;
import com.lanritec.platform.logicaldatastore.connection.internal.config.DataAdminDbName;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBrokerImpl;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;
import com.lanritec.platform.logicaldatastore.id.internal.BatchIDGenerator;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.logicaldatastore.internal.query.LogicalQueryExecutions;
import com.lanritec.platform.logicaldatastore.metadata.DatastoreMetadataService;
import com.lanritec.platform.logicaldatastore.metadata.DatastoreMetadataServiceImpl;
import com.lanritec.platform.logicaldatastore.query.QueryExecutions;
import com.lanritec.platform.logicaldatastore.transaction.Transaction;
import com.lanritec.platform.logicaldatastore.transaction.TransactionManager;
import com.lanritec.platform.logicaldatastore.transaction.TransactionProvider;
import com.lanritec.platform.logicalqueryservice.datastores.QueryPipeline;
import com.lanritec.platform.logicalqueryservice.internal.datastores.CommonQueryPipeline;

import java.util.HashMap;
import java.util.Map;

/**
 * Guice module for the logical data store.
 */
public class LogicalDataStoreModule extends AbstractModule
{
    private final static String VERSION = ModuleVersion.register("$Id:$");
    @Override
    protected void configure() {
        bind(ConfigurationMapImpl.class).in(Singleton.class);
        bind(ConfigurationMap.class).to(ConfigurationMapImpl.class);
        bind(ConnectionBrokerImpl.class).in(Singleton.class);
        bind(ConnectionBroker.class).to(ConnectionBrokerImpl.class);
        bind(LogicalQueryExecutions.class).in(Singleton.class);
        // Key.get on the class has the same effect as linking to the class directly; it targets
        // the singleton LogicalQueryExecutions binding above.
        bind(QueryExecutions.class).to(Key.get(LogicalQueryExecutions.class));
        bind(LogicalDataStoreImpl.class).in(Singleton.class);
        bind(LogicalDataStore.class).to(LogicalDataStoreImpl.class);
        // Here the scope sits on the DataBroker interface key rather than on DataBrokerImpl, and
        // Scopes.SINGLETON has the same effect as the Singleton annotation form used elsewhere.
        bind(DataBroker.class).to(DataBrokerImpl.class).in(Scopes.SINGLETON);
        bind(TransactionProvider.class).in(Singleton.class);
        // No scope is set, so each injection or Provider.get for Transaction calls
        // TransactionProvider again; that provider decides whether the result is new or shared.
        bind(Transaction.class).toProvider(TransactionProvider.class);
        bind(TransactionManager.class).in(Singleton.class);
        // Unscoped in this module, so each injection gets its own CommonQueryPipeline unless that
        // class declares a scope itself.
        bind(QueryPipeline.class).to(CommonQueryPipeline.class);
        bind(BatchIDGenerator.class).in(Singleton.class);
        bind(IDGenerator.class).to(BatchIDGenerator.class);
        bind(DatastoreMetadataService.class).to(DatastoreMetadataServiceImpl.class);
        bind(DatastoreMetadataServiceImpl.class).in(Singleton.class);
    }

    /**
     * These provider methods are unscoped: each injection point asking for one of the three map
     * types receives its own new, empty HashMap, so consumers never see each other's entries
     * through these bindings.
     */
    @Provides
    public Map<DataSourceConfigurationKey,DataSourceConfiguration> provideDataSourceConfigurationMap()
    {
        return new HashMap<>();
    }

    @Provides
    public Map<String,AccessConfiguration> provideAccessConfigurationMap()
    {
        return new HashMap<>();
    }

    @Provides
    public Map<String, DataAdminDbName> provideInheritedDbNameInformationMap()
    {
        return new HashMap<>();
    }
}
