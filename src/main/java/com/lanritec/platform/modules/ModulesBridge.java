/*
 * Defines one contract that hands out the platform's module services, one getter per service,
 * covering cluster and data grid, clipboard, data access, search and indexing, execution,
 * integration, schema, streaming, startup, tickers and caching. It holds no state apart from two
 * constants. Only getLegacyPageAdapterFactory has a body, and it delegates to getClipboard(). No
 * call order is required by the interface itself. An implementation must return a usable
 * Clipboard, or that default method fails.
 */
package com.lanritec.platform.modules;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.cluster.internal.SystemPulse;
import com.lanritec.belvarex.invokedyn.IdyManagerBase;
import com.lanritec.belvarex.priv.biindexing.BICommandAPI;
import com.lanritec.belvarex.priv.biindexing.BIStatusAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingCommandAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusAPI;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.indexer.IndexerStatusAPI;
import com.lanritec.belvarex.priv.newapplication.INewApplicationManager;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.FilterValueReferenceResolverAPI;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.platform.clipboard.Clipboard;
import com.lanritec.platform.clocksync.ClockSync;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.codegeneration.CodeGeneration;
import com.lanritec.platform.constellationui.ConstellationUI;
import com.lanritec.platform.coreassemblers.CoreAssemblers;
import com.lanritec.platform.datagrid.DataGridRegistrar;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterController;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.datamgmt.DataManager;
import com.lanritec.platform.datamodeling.IAppDataModelManager;
import com.lanritec.platform.dataset.DatasetExecutor;
import com.lanritec.platform.datastore.DataStore;
import com.lanritec.platform.datastoreexecutor.Datastoreexecutor;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.declarativecache.DeclarativeRulesCache;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.environment.Environment;
import com.lanritec.platform.executionengine.ExecutionEngine;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executor.Executor;
import com.lanritec.platform.executor.PegaExecutor;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.hazelcast.Hz;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;
import com.lanritec.platform.indexer.storage.pegabi.BIIndexingEngine;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;
import com.lanritec.platform.inmemory.cache.CacheProvider;
import com.lanritec.platform.integrationcore.IntegrationCore;
import com.lanritec.platform.integrationengine.IntegrationEngine;
import com.lanritec.platform.integrationengine.IntegrationEnginePriv;
import com.lanritec.platform.logicaldatastore.LogicalDataStore;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;
import com.lanritec.platform.logicaldatastore.query.QueryExecutions;
import com.lanritec.platform.logicalqueryservice.QueryServiceProvider;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.pagestore.DataPageGlobalCache;
import com.lanritec.platform.pegamanagement.PegaManagement;
import com.lanritec.platform.pegasearch.PegaSearch;
import com.lanritec.platform.presence.OperatorPresence;
import com.lanritec.platform.recordmgmt.RecordManager;
import com.lanritec.platform.remoteexecution.RemoteExecutionAdapters.PRLegacyRemoteExecutor;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.schemageneration.SchemaGeneration;
import com.lanritec.platform.schemamanagement.SchemaManagement;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIConnectionSettings;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.servicediscovery.internal.PegaServiceDiscoveryUtils;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutor;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutorConfig;
import com.lanritec.platform.stream.StreamService;
import com.lanritec.platform.testautomation.TestAutomation;
import com.lanritec.platform.ticker.CoarseTickerManager;
import com.lanritec.platform.ticker.TickerStrategy;
import com.lanritec.platform.web.Web;

/**
 * Single access point to the platform's module services; callers obtain an instance through
 * PRModulesProvider.get() rather than constructing one.
 */
public interface ModulesBridge {

    /**
     * Interface fields are implicitly public, static and final, so every implementing class
     * inherits this constant and callers can read it without an instance.
     */
    public static final String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";
    /**
     * Registers this file's version string with ModuleVersion when the interface is first
     * initialized.
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    /**
     * Each getter returns the service for one module, so adding a module here obliges every
     * implementation to supply it.
     */
    Environment getEnvironment();

    Cluster getCluster();
    /**
     * The data grid registrar is a separate getter from Cluster, and nothing in the interface ties
     * the two together.
     */
    DataGridRegistrar getDataGridServiceRegistrar();
    /**
     * ClusterRemoteExecutor here and RemoteExecutor from getRemoteExecutor are distinct types, so
     * pick the getter by the type the caller needs.
     */
    ClusterRemoteExecutor getClusterRemoteExecutionAdapter();
    /**
     * Legacy-facing remote executor, kept alongside the ClusterRemoteExecutor returned above.
     */
    PRLegacyRemoteExecutor getPRClusterRemoteExecutionAdapter();
    IMessagingManager getMessagingManager();
    Diagnostic getDiagnostic();
    RemoteExecutor getRemoteExecutor();
    ClockSync getClockSync();
    /**
     * Exposes the Hazelcast wrapper directly, apart from the Cluster abstraction.
     */
    Hz getHazelcast();
    /**
     * SystemPulse comes from the belvarex cluster internal package, unlike the platform-package
     * cluster services around it.
     */
    SystemPulse getSystemPulse();
    /**
     * The distributed cache and map controllers are declared here, while the atomic counter
     * controller is declared much further down, after the service discovery getters.
     */
    DistributedCacheController getDistributedCacheController();
    DistributedMapController getDistributedMapController();
    Clipboard getClipboard();

    /**
     * The factory is fetched from getClipboard() on every call, so it follows whatever clipboard
     * the implementation returns unless the implementation overrides this method. A null clipboard
     * makes the call throw NullPointerException.
     */
    default com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory getLegacyPageAdapterFactory() {
        return getClipboard().getLegacyPageAdapterFactory();
    }
    /**
     * DataStore, LogicalDataStore and QueryExecutions are three distinct data access types, each
     * with its own getter.
     */
    DataStore getDataStore();
    LogicalDataStore getLogicalDataStore();
    QueryExecutions getQueryExecutions();
    /**
     * The getter names differ from the returned types: getJobScheduler returns SchedulerService
     * and getJobOperationsUtils returns JobTraceOpertations. Search by type when tracing callers.
     */
    SchedulerService getJobScheduler();
    JobTraceOpertations getJobOperationsUtils();
    PegaSearch getPegaSearch();
    /**
     * The filter value resolver comes from the belvarex nextgen search package, unlike the two
     * search service getters on either side of it.
     */
    FilterValueReferenceResolverAPI getFilterValueReferenceResolverAPI();
    Datastoreexecutor getDataStoreExecutor();
    ArchiverSettings getArchiverSettings();
    Search getSearch();
    QueryServiceProvider getQueryServiceProvider();
    INewApplicationManager getNewApplicationManager();
    DatasetExecutor getDatasetExecutor();
    RecordManager getRecordManager();
    /**
     * The application data model manager and the data model publication API are separate types
     * from different packages, reached through separate getters.
     */
    IAppDataModelManager getAppDataModelManager();
    DataModelPublicationAPI getDataModelPublicationAPI();
    IntegrationCore getIntegrationCore();
    IntegrationEngine getIntegrationEngine();
    /**
     * IntegrationEnginePriv is a separate type from IntegrationEngine, so its operations are
     * reached only through this getter and not through getIntegrationEngine.
     */
    IntegrationEnginePriv getIntegrationEnginePriv();
    CoreAssemblers getCoreAssemblers();
    CodeGeneration getCodeGeneration();
    /**
     * The virtual table config and rule key factory come from the execution engine's vtable
     * packages and are exposed apart from ExecutionEngine itself.
     */
    VirtualTableConfig getVirtualTableConfig();
    VirtualRuleKeyFactory getVirtualRuleKeyFactory();
    ExecutionEngine getExecutionEngine();
    IdyManagerBase getIdyManager();
    Web getWeb();
    /**
     * Two executor types from the same package are returned by separate getters, so callers must
     * choose by the type they need.
     */
    PegaExecutor getPegaExecutor();
    Executor getExecutor();
    TestAutomation getTestAutomation();
    PegaManagement getPegaManagement();
    DataManager getDataManager();
    SecurityCore getSecurityCore();
    ConstellationUI getConstellationUI();
    /**
     * This data page cache and the declarative rules cache below are separate caches.
     * CacheProvider, declared last, is a third one from the in-memory cache package.
     */
    DataPageGlobalCache getDataPageGlobalCache();
    DeclarativeRulesCache getDeclarativeRulesCacheManager();
    IDGenerator getIDGenerator();
    /**
     * The BI command and status getters pair with the indexing command and status getters that are
     * interleaved with them.
     */
    BICommandAPI getBICommandAPI();
    IndexingCommandAPI getIndexingCommandAPI();
    BIStatusAPI getBIStatusAPI();
    /**
     * Deprecated; kept so existing callers of the older indexing status API keep compiling.
     */
    @Deprecated
    IndexingStatusAPI getIndexingStatusAPI();
    /**
     * Status API for the indexer, distinct from the deprecated IndexingStatusAPI above.
     */
    IndexerStatusAPI getIndexerStatusAPI();
    /**
     * The BI indexing engine comes from the indexer storage package, while the BI command and
     * status APIs come from belvarex.
     */
    BIIndexingEngine getBIIndexingEngine();
    /**
     * The four indexing queue dispatchers share one type, so each caller must pick the getter for
     * its queue; mixing them up still compiles.
     */
    QueueDispatcher<ClipboardPage> getBatchIndexingQueueDispatcher();
    QueueDispatcher<ClipboardPage> getIncrementalIndexingQueueDispatcher();
    /**
     * ChangeDispatcher and RemoteChangeConsumer are different types from the queue dispatchers,
     * even though they are declared between them.
     */
    ChangeDispatcher getChangeDispatcher();
    RemoteChangeConsumer getRemoteChangeConsumer();
    QueueDispatcher<ClipboardPage> getControlIndexingQueueDispatcher();
    QueueDispatcher<ClipboardPage> getClassReindexQueueDispatcher();
    /**
     * Marked as visible for testing, so production code should not depend on this getter.
     */
    @VisibleForTesting
    DatabaseIndexingProgressFacade getDatabaseIndexingProgressFacade();
    Metrics getMetrics();
    /**
     * The service registry here and the service discovery getters further down are distinct types
     * from different packages.
     */
    ServiceRegistry getServiceRegistry();
    DataModelUpdater getDataModelUpdater();
    /**
     * Testing-only accessor like the facade getter above.
     */
    @VisibleForTesting
    DataModelFacade getDatabaseDataModelFacade();
    /**
     * This is the third accessor annotated for testing, like the two facade getters above it.
     */
    @VisibleForTesting
    ClassInfoFacade getClassInfoFacade();
    /**
     * BI connection settings and the BI REST connect API come from different packages, the search
     * infrastructure and the indexer storage.
     */
    PegaBIConnectionSettings getPegaBIConnectionSettings();
    PegaBIRestConnectAPI getPegaBIRestConnectAPI();
    /**
     * Schema management and schema generation are separate services with separate getters.
     */
    SchemaManagement getSchemaManagement();
    SchemaGeneration getSchemaGeneration();
    /**
     * StreamAPI comes from the fnx stream package and StreamService from the platform stream
     * package, so the two getters are not interchangeable.
     */
    StreamAPI getStreamAPI();
    StreamService getStreamService();
    OperatorPresence getOperatorPresence();
    /**
     * ServiceDiscovery and its utilities both come from an internal package and are returned by
     * separate getters.
     */
    ServiceDiscovery getServiceDiscovery();
    PegaServiceDiscoveryUtils getServiceDiscoveryUtils();
    DistributedAtomicCounterController getDistributedAtomicCounterController();
    /**
     * Named for search capabilities but returns a CapabilityChecker.
     */
    CapabilityChecker getSearchCapabilities();
    /**
     * The search upgrade API sits beside the capability checker, and both come from the belvarex
     * nextgen search package.
     */
    SearchUpgradeAPI getSearchUpgradeAPI();
    /**
     * The startup task executor and its configuration are exposed separately, so callers can read
     * the config without the executor.
     */
    StartupTaskExecutor getStartupTaskExecutor();
    StartupTaskExecutorConfig getStartupTaskExecutorConfig();
    /**
     * Ticker manager and strategy are exposed separately so callers can read the strategy without
     * going through the manager.
     */
    CoarseTickerManager getCoarseTickerManager();
    TickerStrategy getTickerStrategy();
    /**
     * The cache provider comes from the in-memory cache package and is separate from the data page
     * and declarative rules caches declared earlier.
     */
    CacheProvider getCacheProvider();

}
