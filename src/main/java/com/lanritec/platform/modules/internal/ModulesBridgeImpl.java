/*
 * Builds a two-level Guice injector hierarchy when constructed, then serves each engine service by
 * asking the right injector for it. The constructor first creates a bootstrap injector that holds
 * only environment bindings. It reads the environment configuration and the web-tier flag from
 * that injector and passes them into the constructors of the remaining modules, which are
 * installed in a child injector. The child sees every bootstrap binding, so most getters ask the
 * child, while getEnvironment asks the bootstrap injector directly. Both injectors are final and
 * set once in the constructor, and the getters keep no other state.
 */
package com.lanritec.platform.modules.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.cluster.internal.SystemPulse;
import com.lanritec.belvarex.invokedyn.IdyManagerBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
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
import com.lanritec.platform.datamgmt.internal.guice.DataManagementModule;
import com.lanritec.platform.datamodeling.IAppDataModelManager;
import com.lanritec.platform.dataset.DatasetExecutor;
import com.lanritec.platform.datastore.DataStore;
import com.lanritec.platform.datastoreexecutor.Datastoreexecutor;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.declarativecache.DeclarativeRulesCache;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.environment.Environment;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.executionengine.ExecutionEngine;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;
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
import com.lanritec.platform.indexer.internal.engine.IndexerModule;
import com.lanritec.platform.indexer.internal.infrastructure.IndexerInfrastructureModule;
import com.lanritec.platform.indexer.internal.publication.PublicationModule;
import com.lanritec.platform.indexer.storage.pegabi.BIIndexingEngine;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;
import com.lanritec.platform.inmemory.cache.CacheProvider;
import com.lanritec.platform.integrationcore.IntegrationCore;
import com.lanritec.platform.integrationcore.internal.guice.IntegrationCoreModule;
import com.lanritec.platform.integrationengine.IntegrationEngine;
import com.lanritec.platform.integrationengine.IntegrationEnginePriv;
import com.lanritec.platform.integrationengine.internal.guice.IntegrationEngineModule;
import com.lanritec.platform.logicaldatastore.LogicalDataStore;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;
import com.lanritec.platform.logicaldatastore.query.QueryExecutions;
import com.lanritec.platform.logicalqueryservice.QueryServiceProvider;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.internal.guice.CacheProviderModule;
import com.lanritec.platform.modules.internal.guice.ClipboardModule;
import com.lanritec.platform.modules.internal.guice.ClockSyncModule;
import com.lanritec.platform.modules.internal.guice.ClusterModule;
import com.lanritec.platform.modules.internal.guice.CodeGenerationModule;
import com.lanritec.platform.modules.internal.guice.ConstellationUIModule;
import com.lanritec.platform.modules.internal.guice.CoreAssemblersModule;
import com.lanritec.platform.modules.internal.guice.DataGridModule;
import com.lanritec.platform.modules.internal.guice.DataModelingModule;
import com.lanritec.platform.modules.internal.guice.DataStoreExecutorModule;
import com.lanritec.platform.modules.internal.guice.DataStoreModule;
import com.lanritec.platform.modules.internal.guice.DatasetExecutorModule;
import com.lanritec.platform.modules.internal.guice.DeclarativeCacheModule;
import com.lanritec.platform.modules.internal.guice.DiagnosticModule;
import com.lanritec.platform.modules.internal.guice.EnvironmentModule;
import com.lanritec.platform.modules.internal.guice.ExecutionEngineModule;
import com.lanritec.platform.modules.internal.guice.ExecutorModule;
import com.lanritec.platform.modules.internal.guice.HazelcastModule;
import com.lanritec.platform.modules.internal.guice.LegacyEngineModule;
import com.lanritec.platform.modules.internal.guice.LogicalDataStoreModule;
import com.lanritec.platform.modules.internal.guice.MessagingModule;
import com.lanritec.platform.modules.internal.guice.MetricsModule;
import com.lanritec.platform.modules.internal.guice.NewApplicationModule;
import com.lanritec.platform.modules.internal.guice.OperatorPresenceModule;
import com.lanritec.platform.modules.internal.guice.PageStoreModule;
import com.lanritec.platform.modules.internal.guice.PegaExecutorModule;
import com.lanritec.platform.modules.internal.guice.PegaManagementModule;
import com.lanritec.platform.modules.internal.guice.QueryServiceModule;
import com.lanritec.platform.modules.internal.guice.QueueDispatcherModule;
import com.lanritec.platform.modules.internal.guice.RecordManagerModule;
import com.lanritec.platform.modules.internal.guice.RemoteExecutionModule;
import com.lanritec.platform.modules.internal.guice.SchemaGenerationModule;
import com.lanritec.platform.modules.internal.guice.SchemaManagementModule;
import com.lanritec.platform.modules.internal.guice.SearchModule;
import com.lanritec.platform.modules.internal.guice.SecurityCoreModule;
import com.lanritec.platform.modules.internal.guice.ServiceRegistryModule;
import com.lanritec.platform.modules.internal.guice.StartupTaskExecutorModule;
import com.lanritec.platform.modules.internal.guice.StreamServiceModule;
import com.lanritec.platform.modules.internal.guice.SystemPulseModule;
import com.lanritec.platform.modules.internal.guice.TestAutomationModule;
import com.lanritec.platform.modules.internal.guice.TickerModule;
import com.lanritec.platform.modules.internal.guice.WebModule;
import com.lanritec.platform.pagestore.DataPageGlobalCache;
import com.lanritec.platform.pegamanagement.PegaManagement;
import com.lanritec.platform.pegasearch.PegaSearch;
import com.lanritec.platform.pegasearch.internal.PegaSearchModule;
import com.lanritec.platform.presence.OperatorPresence;
import com.lanritec.platform.recordmgmt.RecordManager;
import com.lanritec.platform.remoteexecution.RemoteExecutionAdapters.PRLegacyRemoteExecutor;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.schemageneration.SchemaGeneration;
import com.lanritec.platform.schemamanagement.SchemaManagement;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIConnectionSettings;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.servicediscovery.internal.PegaServiceDiscoveryUtils;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscoveryModule;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutor;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutorConfig;
import com.lanritec.platform.stream.StreamService;
import com.lanritec.platform.testautomation.TestAutomation;
import com.lanritec.platform.ticker.CoarseTickerManager;
import com.lanritec.platform.ticker.TickerStrategy;
import com.lanritec.platform.web.Web;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the engine modules. This class builds the Guice injectors
 * for the modules and hands out their services.
 */
public class ModulesBridgeImpl implements ModulesBridge
{
  /**
   * Held in a static field, so the register call runs once when the class is initialized, before
   * any instance is built.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * Shared by all instances; each construction uses it once to announce that module initialization
   * is starting.
   */
  private static final LogHelper oLog = new LogHelper( ModulesBridgeImpl.class );
  
  /**
   * Parent injector built only from the bootstrap modules. getModules reads configuration from it,
   * so it must exist before the child injector is created.
   */
  private final Injector boostrapInjector;
  
  /**
   * Child of the bootstrap injector, holding all other modules. Lookups of keys bound in the
   * parent are answered through the parent. The field stays null until the constructor's last
   * statement completes.
   */
  private final Injector injector;
  
  /**
   * The two assignments must stay in this order because getModules reads boostrapInjector;
   * swapping them would make getModules dereference a null field. Any Guice binding error in
   * either module set escapes as an exception from the constructor, so no bridge object is
   * returned.
   */
  public ModulesBridgeImpl()
  {
    // Logged before either injector is built, so the message appears even if module creation then
    // fails.
    oLog.infoForced( "Initializing engine modules." );
    // Builds the parent from the bootstrap array. A binding error here throws a Guice
    // CreationException before any child module has been constructed.
    boostrapInjector = Guice.createInjector( getBootstrapModules() );
    // A key already bound in the bootstrap injector cannot be bound again by a child module; Guice
    // rejects such a duplicate when the child is created.
    injector = boostrapInjector.createChildInjector( getModules() );
  }
  
  /**
   * Returns the modules for the parent injector, which is only the environment module. They are
   * gathered in a list and converted to the array form that Guice.createInjector accepts.
   */
  private Module[] getBootstrapModules()
  {
    List<Module> modules = new ArrayList<>();
    modules.add( new EnvironmentModule() );
    return modules.toArray( new Module[modules.size()] );
  }
  
  /**
   * Must run only after boostrapInjector is assigned, because its first steps read from it.
   * Several modules here take values computed at call time as constructor arguments instead of
   * obtaining them through injection.
   */
  private Module[] getModules()
  {
    List<Module> modules = new ArrayList<>();
    
    // Reading the configuration here, outside the child injector, lets module constructors use it
    // to decide what to bind before the child injector exists.
    Configuration envConfiguration = boostrapInjector.getInstance( Configuration.class );
    // Resolves the Boolean bound under the name WebTier in the bootstrap modules. If no such
    // binding exists, Guice throws here and construction fails.
    boolean isWebTier = boostrapInjector.getProvider( Key.get( Boolean.class, Names.named( "WebTier" ) ) ).get();
    // The same flag value goes to both the startup task executor module and the ticker module, so
    // both are configured for the same tier.
    modules.add( new StartupTaskExecutorModule( isWebTier ) );
    modules.add( new TickerModule( isWebTier ) );
    modules.add( new LegacyEngineModule() );
    modules.add( new DiagnosticModule( envConfiguration ) );
    modules.add( new ClockSyncModule( envConfiguration ) );
    modules.add(new HazelcastModule());
    modules.add( new SystemPulseModule() );
    // One ClusterModule instance is kept in a local so that its clustering protocol can be handed
    // to DataGridModule and, further down, to OperatorPresenceModule. Both therefore ask the very
    // same module object.
    ClusterModule clustermodule = new ClusterModule( envConfiguration );
    modules.add( clustermodule );
    modules.add( new DataGridModule( envConfiguration, clustermodule.getClusteringProtocol() ) );
    
    // Binding lookups do not depend on position in this list. However, each key may be bound only
    // once across this list and the bootstrap modules, or injector creation fails.
    modules.add( new CodeGenerationModule() );
    modules.add(new ClipboardModule());
    modules.add( new ExecutorModule() );
    modules.add( new DataStoreModule() );
    modules.add( new LogicalDataStoreModule() );
    modules.add( new QueryServiceModule() );
    modules.add( new DataStoreExecutorModule() );
    modules.add( new SearchModule() );
    modules.add( new PegaSearchModule() );
    modules.add( new IntegrationCoreModule() );
    modules.add( new IntegrationEngineModule() );
    modules.add( new CoreAssemblersModule() );
    modules.add( new ExecutionEngineModule() );
    modules.add( new WebModule() );
    modules.add( new PegaExecutorModule() );
    modules.add( new PegaManagementModule() );
    modules.add( new TestAutomationModule() );
    modules.add( new RecordManagerModule() );
    modules.add(new NewApplicationModule());
    modules.add(new DataModelingModule(envConfiguration));
    modules.add(new SecurityCoreModule());
    modules.add(new DatasetExecutorModule());
    modules.add(new ConstellationUIModule());
    modules.add(new PageStoreModule());
    modules.add(new DeclarativeCacheModule());
    modules.add(new QueueDispatcherModule());
    modules.add( new IndexerInfrastructureModule() );
    modules.add( new IndexerModule() );
    modules.add( new PublicationModule() );
    modules.add(new MetricsModule());
    modules.add( new ServiceRegistryModule() );
    modules.add( new SchemaManagementModule() );
    modules.add( new SchemaGenerationModule() );
    // Reuses the clustermodule local created above rather than a new ClusterModule, matching what
    // DataGridModule was given.
    modules.add( new OperatorPresenceModule( envConfiguration, clustermodule.getClusteringProtocol() ) );
    // The supplier defers the SecurityCore lookup. It calls getSecurityCore, which reads the
    // injector field. That field is still null while the child injector is being built, so the
    // supplier yields a result only when called after the constructor has finished.
    modules.add( new StreamServiceModule( envConfiguration, () -> getSecurityCore() ) );
    modules.add( new ServiceDiscoveryModule( envConfiguration ) );
    modules.add( new MessagingModule( envConfiguration ) );
    modules.add( new RemoteExecutionModule( envConfiguration ) );
    modules.add( new DataManagementModule() );
    modules.add( new CacheProviderModule() );    
    
    // The array is sized to the list length, so toArray fills it in place and keeps the order in
    // which the modules were added.
    return modules.toArray( new Module[modules.size()] );
  }
  
  /**
   * Asks the bootstrap injector, so the environment comes from the parent alone. Asking the child
   * would reach the same binding through its parent.
   */
  @Override
  public Environment getEnvironment()
  {
    return boostrapInjector.getInstance( Environment.class );
  }
  
  /**
   * Each call asks the injector anew. Whether callers share one object depends on the scope given
   * to the binding in its module. A key Guice cannot satisfy throws a ConfigurationException from
   * this call.
   */
  @Override
  public Cluster getCluster()
  {
    return injector.getInstance( Cluster.class );
  }
  
  @Override
  public DataGridRegistrar getDataGridServiceRegistrar()
  {
    return injector.getInstance( DataGridRegistrar.class );
  }
  
  /**
   * Failures inside a provider or constructor surface from this call as a Guice
   * ProvisionException, not during construction of the bridge, unless the binding was created
   * eagerly.
   */
  @Override
  public SystemPulse getSystemPulse()
  {
    return injector.getInstance( SystemPulse.class );
  }

  /**
   * This adapter and the one from getPRClusterRemoteExecutionAdapter are looked up by distinct
   * class keys, so the two can come from separate bindings.
   */
  @Override
  public ClusterRemoteExecutor getClusterRemoteExecutionAdapter()
  {
    return injector.getInstance( ClusterRemoteExecutor.class );
  }
  
  /**
   * Looks up the nested adapter type by its own class key; it resolves independently of the
   * ClusterRemoteExecutor lookup above.
   */
  @Override
  public PRLegacyRemoteExecutor getPRClusterRemoteExecutionAdapter()
  {
    return injector.getInstance( PRLegacyRemoteExecutor.class );
  }

  @Override
  public IMessagingManager getMessagingManager()
  {
    return injector.getInstance( IMessagingManager.class );
  }
  
  @Override
  public Diagnostic getDiagnostic()
  {
    return injector.getInstance( Diagnostic.class );
  }
  
  @Override
  public RemoteExecutor getRemoteExecutor()
  {
    return injector.getInstance( RemoteExecutor.class );
  }
  
  @Override
  public ClockSync getClockSync()
  {
    return injector.getInstance( ClockSync.class );
  }
  
  @Override
  public Hz getHazelcast()
  {
    return injector.getInstance( Hz.class );
  }
  
  @Override
  public DistributedCacheController getDistributedCacheController()
  {
    return injector.getInstance( DistributedCacheController.class );
  }
  
  @Override
  public DistributedMapController getDistributedMapController()
  {
    return injector.getInstance( DistributedMapController.class );
  }
  
  @Override
  public Clipboard getClipboard()
  {
    return injector.getInstance( Clipboard.class );
  }

  @Override
  public DataStore getDataStore()
  {
    return injector.getInstance( DataStore.class );
  }
  
  @Override
  public LogicalDataStore getLogicalDataStore()
  {
    return injector.getInstance( LogicalDataStore.class );
  }
  
  @Override
  public QueryExecutions getQueryExecutions()
  {
    return injector.getInstance( QueryExecutions.class );
  }
  
  /**
   * The scheduler and the job trace operations below are separate keys, so getting one never
   * builds the other unless its own dependencies require it.
   */
  @Override
  public SchedulerService getJobScheduler()
  {
    return injector.getInstance( SchedulerService.class );
  }
  
  @Override
  public JobTraceOpertations getJobOperationsUtils()
  {
    return injector.getInstance( JobTraceOpertations.class );
  }
  
  @Override
  public PegaSearch getPegaSearch()
  {
    return injector.getInstance( PegaSearch.class );
  }

  @Override
  public FilterValueReferenceResolverAPI getFilterValueReferenceResolverAPI()
  {
    return injector.getInstance( FilterValueReferenceResolverAPI.class );
  }
  
  /**
   * The key is the exact Datastoreexecutor class named in the return type.
   */
  @Override
  public Datastoreexecutor getDataStoreExecutor()
  {
    return injector.getInstance( Datastoreexecutor.class );
  }
  
  @Override
  public ArchiverSettings getArchiverSettings()
  {
    return injector.getInstance(ArchiverSettings.class);
  }
  
  @Override
  public Search getSearch()
  {
    return injector.getInstance( Search.class );
  }
  
  @Override
  public INewApplicationManager getNewApplicationManager()
  {
    return injector.getInstance( INewApplicationManager.class );
  }
  
  @Override
  public QueryServiceProvider getQueryServiceProvider()
  {
    return injector.getInstance( QueryServiceProvider.class );
  }
  
  @Override
  public RecordManager getRecordManager()
  {
    return injector.getInstance( RecordManager.class );
  }
  
  @Override
  public IAppDataModelManager getAppDataModelManager()
  {
    return injector.getInstance( IAppDataModelManager.class );
  }
  
  @Override
  public DataModelPublicationAPI getDataModelPublicationAPI()
  {
    return injector.getInstance( DataModelPublicationAPI.class );
  }
  
  @Override
  public IntegrationCore getIntegrationCore()
  {
    return injector.getInstance( IntegrationCore.class );
  }

  @Override
  public IntegrationEngine getIntegrationEngine()
  {
    return injector.getInstance( IntegrationEngine.class );
  }

  @Override
  public IntegrationEnginePriv getIntegrationEnginePriv()
  {
    return injector.getInstance( IntegrationEnginePriv.class );
  }
  
  @Override
  public CoreAssemblers getCoreAssemblers()
  {
    return injector.getInstance( CoreAssemblers.class );
  }

  @Override
  public CodeGeneration getCodeGeneration()
  {
    return injector.getInstance( CodeGeneration.class );
  }
  
  @Override
  public ExecutionEngine getExecutionEngine()
  {
    return injector.getInstance( ExecutionEngine.class );
  }
  
  /**
   * The lookup key is the concrete IdyManager class, while callers see the result through the
   * IdyManagerBase return type. Asking for IdyManagerBase instead would resolve a different key.
   */
  @Override
  public IdyManagerBase getIdyManager()
  {
    return injector.getInstance( IdyManager.class );
  }

  @Override
  public VirtualTableConfig getVirtualTableConfig()
  {
    return injector.getInstance( VirtualTableConfig.class );
  }
  
  @Override
  public VirtualRuleKeyFactory getVirtualRuleKeyFactory()
  {
    return injector.getInstance( VirtualRuleKeyFactory.class );
  }

  @Override
  public Web getWeb()
  {
    return injector.getInstance( Web.class );
  }
  @Override
  public PegaExecutor getPegaExecutor()
  {
    return injector.getInstance( PegaExecutor.class );
  }
  
  @Override
  public Executor getExecutor()
  {
    return injector.getInstance( Executor.class );
  }
  
  @Override
  public PegaManagement getPegaManagement()
  {
    return injector.getInstance( PegaManagement.class );
  }
  
  @Override
  public TestAutomation getTestAutomation()
  {
    return injector.getInstance( TestAutomation.class );
  }
  
  @Override
  public DataManager getDataManager()
  {
    return injector.getInstance( DataManager.class );
  }

  /**
   * Also reached through the supplier passed to StreamServiceModule in getModules. That path works
   * only once the injector field has been assigned at the end of the constructor.
   */
  @Override
  public SecurityCore getSecurityCore()
  {
    return injector.getInstance( SecurityCore.class );
  }
  
  @Override
  public BICommandAPI getBICommandAPI()
  {
    return injector.getInstance( BICommandAPI.class );
  }

  @Override
  public IndexingCommandAPI getIndexingCommandAPI()
  {
    return injector.getInstance( IndexingCommandAPI.class );
  }

  @Override
  public BIStatusAPI getBIStatusAPI()
  {
    return injector.getInstance( BIStatusAPI.class );
  }
  
  @Override
  public IndexingStatusAPI getIndexingStatusAPI()
  {
    return injector.getInstance( IndexingStatusAPI.class );
  }

  @Override
  public IndexerStatusAPI getIndexerStatusAPI()
  {
    return injector.getInstance( IndexerStatusAPI.class );
  }

  @Override
  public BIIndexingEngine getBIIndexingEngine()
  {
    return injector.getInstance( BIIndexingEngine.class );
  }
  
  /**
   * The anonymous TypeLiteral subclass keeps the ClipboardPage type argument, which a plain class
   * literal would lose to erasure. Together with the Indexing.Batch annotation, it must match the
   * binding exactly, or Guice finds nothing for this key.
   */
  @Override
  public QueueDispatcher<ClipboardPage> getBatchIndexingQueueDispatcher()
  {
    return injector.getInstance( Key.get( new TypeLiteral<QueueDispatcher<ClipboardPage>>() {}, Indexing.Batch.class ) );
  }

  /**
   * Uses the same generic type as the batch dispatcher; only the Incremental annotation tells the
   * two keys apart, so each selects its own binding.
   */
  @Override
  public QueueDispatcher<ClipboardPage> getIncrementalIndexingQueueDispatcher()
  {
    return injector.getInstance( Key.get( new TypeLiteral<QueueDispatcher<ClipboardPage>>() {}, Indexing.Incremental.class ) );
  }
  
  /**
   * The Control annotation gives a third key of the same dispatcher type. A binding made without
   * this annotation would not satisfy it.
   */
  @Override
  public QueueDispatcher<ClipboardPage> getControlIndexingQueueDispatcher()
  {
    return injector.getInstance( Key.get( new TypeLiteral<QueueDispatcher<ClipboardPage>>() {}, Indexing.Control.class ) );
  }
  
  /**
   * The ClassReindex annotation completes the set of four dispatcher keys. All four share one type
   * and differ only in their annotation.
   */
  @Override
  public QueueDispatcher<ClipboardPage> getClassReindexQueueDispatcher()
  {
    return injector.getInstance( Key.get( new TypeLiteral<QueueDispatcher<ClipboardPage>>() {}, Indexing.ClassReindex.class ) );
  }
  
  /**
   * The return type is the facade class itself, used directly as the key.
   */
  @Override
  public DatabaseIndexingProgressFacade getDatabaseIndexingProgressFacade()
  {
    return injector.getInstance( DatabaseIndexingProgressFacade.class );
  }

  @Override
  public DatasetExecutor getDatasetExecutor()
  {
    return injector.getInstance(DatasetExecutor.class);
  }
  
  @Override
  public ConstellationUI getConstellationUI()
  {
    return injector.getInstance(ConstellationUI.class);
  }
  
  @Override
  public DataPageGlobalCache getDataPageGlobalCache() {
    return injector.getInstance(DataPageGlobalCache.class);
  }
  
  @Override
  public DeclarativeRulesCache getDeclarativeRulesCacheManager() {
    return injector.getInstance(DeclarativeRulesCache.class);
  }
  
  /**
   * The result comes from the child injector, like every getter here except getEnvironment.
   */
  @Override
  public IDGenerator getIDGenerator()
  {
    return injector.getInstance(IDGenerator.class);
  }
  
  /**
   * Keyed by the class plus the Indexing annotation itself, not one of its nested annotations. An
   * unannotated ChangeDispatcher binding would therefore not satisfy this lookup.
   */
  @Override
  public ChangeDispatcher getChangeDispatcher() 
  {
    return injector.getInstance( Key.get( ChangeDispatcher.class, Indexing.class ) );
  }
  
  /**
   * Shares the Indexing annotation with getChangeDispatcher but uses a different type, so the two
   * keys never resolve to each other's binding.
   */
  @Override
  public RemoteChangeConsumer getRemoteChangeConsumer()
  {
    return injector.getInstance( Key.get( RemoteChangeConsumer.class, Indexing.class ) );
  }

  @Override
  public Metrics getMetrics()
  {
    return injector.getInstance( Metrics.class );
  }

  @Override
  public ServiceRegistry getServiceRegistry()
  {
    return injector.getInstance( ServiceRegistry.class );
  }

  @Override
  public DataModelUpdater getDataModelUpdater()
  {
    return injector.getInstance( DataModelUpdater.class );
  }

  /**
   * The key is DataModelFacade, the type this method returns.
   */
  @Override
  public DataModelFacade getDatabaseDataModelFacade()
  {
    return injector.getInstance( DataModelFacade.class );
  }

  @Override
  public ClassInfoFacade getClassInfoFacade()
  {
    return injector.getInstance( ClassInfoFacade.class );
  }

  /**
   * Settings and the connection API below are separate keys; whether they share state depends on
   * their bindings, not on this bridge.
   */
  @Override
  public PegaBIConnectionSettings getPegaBIConnectionSettings()
  {
    return injector.getInstance( PegaBIConnectionSettings.class );
  }
  
  @Override
  public PegaBIRestConnectAPI getPegaBIRestConnectAPI()
  {
    return injector.getInstance( PegaBIRestConnectAPI.class );
  }

  @Override
  public SchemaManagement getSchemaManagement()
  {
    return injector.getInstance( SchemaManagement.class );
  }  
  
  @Override
  public SchemaGeneration getSchemaGeneration()
  {
    return injector.getInstance( SchemaGeneration.class );
  }
  
  @Override
  public StreamAPI getStreamAPI()
  {
    return injector.getInstance( StreamAPI.class );
  }

  @Override
  public StreamService getStreamService()
  {
    return injector.getInstance( StreamService.class );
  }
  
  @Override
  public ServiceDiscovery getServiceDiscovery()
  {
    return injector.getInstance( ServiceDiscovery.class );
  }

  @Override
  public OperatorPresence getOperatorPresence()
  {
    return injector.getInstance( OperatorPresence.class );
  }

  @Override
  public PegaServiceDiscoveryUtils getServiceDiscoveryUtils()
  {
    return injector.getInstance( PegaServiceDiscoveryUtils.class );
  }
  
  /**
   * The key is CapabilityChecker, the type this method returns.
   */
  @Override
  public CapabilityChecker getSearchCapabilities()
  {
    return injector.getInstance( CapabilityChecker.class );
  }

  @Override
  public SearchUpgradeAPI getSearchUpgradeAPI()
  {
    return injector.getInstance( SearchUpgradeAPI.class );
  }

  @Override
  public DistributedAtomicCounterController getDistributedAtomicCounterController()
  {
    return injector.getInstance( DistributedAtomicCounterController.class );
  }

  /**
   * The executor and its config are fetched by separate keys. The web-tier flag read in getModules
   * was given to StartupTaskExecutorModule when it was constructed.
   */
  @Override
  public StartupTaskExecutor getStartupTaskExecutor()
  {
    return injector.getInstance( StartupTaskExecutor.class );
  }

  @Override
  public StartupTaskExecutorConfig getStartupTaskExecutorConfig()
  {
    return injector.getInstance( StartupTaskExecutorConfig.class );
  }

  /**
   * The ticker manager and strategy are separate keys. TickerModule received the same web-tier
   * flag as the startup task executor module.
   */
  @Override
  public CoarseTickerManager getCoarseTickerManager()
  {
    return injector.getInstance( CoarseTickerManager.class );
  }

  @Override
  public TickerStrategy getTickerStrategy()
  {
    return injector.getInstance( TickerStrategy.class );
  }
  
  /**
   * A TypeLiteral of a non-generic type produces the same key as CacheProvider.class, so this
   * resolves the plain, unannotated CacheProvider binding.
   */
  @Override
  public CacheProvider getCacheProvider()
  {
    return injector.getInstance( Key.get( new TypeLiteral<CacheProvider>() {} ) );
  }
}
