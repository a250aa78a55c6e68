/*
 * Configures the Guice bindings for the indexer engine: settings, facades, registries, dispatch
 * strategies, controller command handlers, exception consumers, request coders and handlers, and
 * the qualified queue facades and processor managers. Most collections are built with multibinders
 * and map binders, and the public static helpers let other modules add entries to the same sets
 * and maps, because Guice merges every contribution for one key. configure delegates to private
 * configure* methods and installs three further modules. When embedded JUnit mode is on at
 * injector creation, status reporting and all three queue facades switch to simulator or
 * synchronous implementations. Property type codes are mapped to value providers in one immutable
 * map.
 */
package com.lanritec.platform.indexer.internal.engine;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironmentUtils;
import com.lanritec.belvarex.priv.indexer.IndexerStatusAPI;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeDispatcher;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.dispatcher.CustomEntityFinder;
import com.lanritec.platform.indexer.engine.facade.PlatformFacade;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.management.DataModelSender;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolverFactory;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.processing.status.StatusInfoManager;
import com.lanritec.platform.indexer.engine.rulebridge.StorageIndexerStatusAPI;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;
import com.lanritec.platform.indexer.engine.storage.QueueConfiguration;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.indexer.engine.storage.StorageDefinition;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.error.DefaultConsumer;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionConsumer;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.indexer.infrastructure.processing.RawRequestHandler;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.configuration.DefaultIndexerSettings;
import com.lanritec.platform.indexer.internal.engine.configuration.SearchCapabilityActivatorImpl;
import com.lanritec.platform.indexer.internal.engine.configuration.SearchCapabilityTogglerImpl;
import com.lanritec.platform.indexer.internal.engine.controller.command.CancelAppBatchIndexHandler;
import com.lanritec.platform.indexer.internal.engine.controller.command.CancelEntityBatchIndexHandler;
import com.lanritec.platform.indexer.internal.engine.controller.command.PurgeEntityIndexHandler;
import com.lanritec.platform.indexer.internal.engine.controller.command.StartEntityBatchIndexHandler;
import com.lanritec.platform.indexer.internal.engine.controller.command.StartGroupBatchIndexHandler;
import com.lanritec.platform.indexer.internal.engine.dispatcher.QueueDispatchStrategy;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;
import com.lanritec.platform.indexer.internal.engine.error.handler.DatabaseIndexingExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.error.handler.DefaultExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.error.handler.FailedPurgeExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.error.handler.IndexingFailedExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.error.handler.IndexingResponseExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.error.handler.QueueExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.error.handler.RuntimeExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.error.handler.TypeConversionExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.facade.PlatformFacadeImpl;
import com.lanritec.platform.indexer.internal.engine.facade.database.DatabaseFacadeImpl;
import com.lanritec.platform.indexer.internal.engine.facade.database.DatabaseIndexingProgressFacadeImpl;
import com.lanritec.platform.indexer.internal.engine.facade.database.attachment.AttachmentFacadeImpl;
import com.lanritec.platform.indexer.internal.engine.facade.database.attachment.AttachmentLowLevelDatabaseOps;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.IndexingProgressDatabaseQueryExecutor;
import com.lanritec.platform.indexer.internal.engine.facade.processing.BaseConverter;
import com.lanritec.platform.indexer.internal.engine.facade.processing.CanIndexStrategy;
import com.lanritec.platform.indexer.internal.engine.facade.processing.IndexingProgressConverter;
import com.lanritec.platform.indexer.internal.engine.facade.queue.QueueFacadeImpl;
import com.lanritec.platform.indexer.internal.engine.facade.queue.QueueProcessorManagerImpl;
import com.lanritec.platform.indexer.internal.engine.facade.queue.SynchronousQueueFacadeImpl;
import com.lanritec.platform.indexer.internal.engine.model.DataModelChangeDispatcher;
import com.lanritec.platform.indexer.internal.engine.model.DataModelReloaderImpl;
import com.lanritec.platform.indexer.internal.engine.model.DefaultEntityIndexingRegistry;
import com.lanritec.platform.indexer.internal.engine.model.updater.UpdaterSelector;
import com.lanritec.platform.indexer.internal.engine.processing.DefaultQueueItemDispatcher;
import com.lanritec.platform.indexer.internal.engine.processing.ProcessingGroupFinder;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.request.SafeModelUpdaterHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequestCoder;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk.BulkAttachmentRequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.incremental.IncrementalAttachmentIndexRequestCoder;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.incremental.IncrementalAttachmentIndexRequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.bulk.BulkIndexRequestCoder;
import com.lanritec.platform.indexer.internal.engine.processing.request.bulk.BulkIndexRequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkAttachmentGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequestCoder;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.KeySelectionLogic;
import com.lanritec.platform.indexer.internal.engine.processing.request.incremental.IncrementalIndexRequestCoder;
import com.lanritec.platform.indexer.internal.engine.processing.request.incremental.IncrementalIndexRequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogic;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogicImpl;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeRequestCoder;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeRequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.status.DatabaseEventListener;
import com.lanritec.platform.indexer.internal.engine.processing.status.StatusInfoManagerImpl;
import com.lanritec.platform.indexer.internal.engine.processing.status.StatusInfoManagerSimulator;
import com.lanritec.platform.indexer.internal.engine.rulebridge.IndexerStatusAPISelector;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentContentParser;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentTranslator;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPageToIndexContentConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.DateTimeParser;
import com.lanritec.platform.indexer.internal.engine.serializer.DateTimePropertyValueProvider;
import com.lanritec.platform.indexer.internal.engine.serializer.DefaultPropertyValueProvider;
import com.lanritec.platform.indexer.internal.engine.serializer.GeneratorLauncher;
import com.lanritec.platform.indexer.internal.engine.serializer.IndexContentToIndexContentBySizeConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.PropertyValueProviderFactory;
import com.lanritec.platform.indexer.internal.engine.serializer.SimplePropertyValueProvider;
import com.lanritec.platform.indexer.internal.engine.serializer.StrippedHTMLPropertyValueProvider;
import com.lanritec.platform.indexer.internal.engine.serializer.UnstructuredDataConverter;
import com.lanritec.platform.indexer.internal.engine.storage.DefaultStorageBridge;
import com.lanritec.platform.indexer.internal.infrastructure.IndexerInfrastructureModule;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;
import com.lanritec.platform.indexer.internal.storage.pegabi.PegaBIIndexingModule;
import com.lanritec.platform.indexer.internal.storage.srs.SRSIndexingModule;
import com.lanritec.platform.search.CapabilityActivator;
import com.lanritec.platform.search.CapabilityToggler;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Define the Indexer Engine Module
 */
public class IndexerModule extends AbstractModule {

  /**
   * Evaluated once, during class initialization, by passing the keyword string to
   * ModuleVersion.register; none of the bindings below read it.
   */
  private static final String VERSION =
    ModuleVersion.register("$Id:$");

  /**
   * Declares or reopens the Control-qualified Set<QueueConfiguration>. Every call for the same
   * qualifier adds to one set, so this module and others can each contribute queues, and the
   * Control provider methods below receive the merged set.
   */
  public static Multibinder<QueueConfiguration> bindControlQueueConfiguration(Binder binder) {
    return Multibinder.newSetBinder(binder, QueueConfiguration.class, Indexing.Control.class);
  }

  /**
   * Batch-qualified counterpart of the control helper; its set feeds provideBatchQueue and
   * provideBatchQueueProcessorManager and can still be injected, as an empty set, when nothing
   * adds an entry.
   */
  public static Multibinder<QueueConfiguration> bindBatchQueueConfiguration(Binder binder) {
    return Multibinder.newSetBinder(binder, QueueConfiguration.class, Indexing.Batch.class);
  }

  /**
   * Incremental-qualified counterpart; the set it declares is what provideIncrementalQueue and
   * provideIncrementalQueueProcessorManager receive.
   */
  public static Multibinder<QueueConfiguration> bindIncrementalQueueConfiguration(Binder binder) {
    return Multibinder.newSetBinder(binder, QueueConfiguration.class, Indexing.Incremental.class);
  }

  /**
   * Unqualified set of StorageIndexerStatusAPI entries; the helper only declares the binder, so
   * callers add their bindings to the returned Multibinder.
   */
  public static Multibinder<StorageIndexerStatusAPI> bindIndexerStatusAPI(Binder binder) {
    return Multibinder.newSetBinder(binder, StorageIndexerStatusAPI.class);
  }

  /**
   * Map binders keyed by ExternalStorageService follow Guice's default rule: two contributions for
   * the same storage key in one map make injector creation fail, so each storage may register at
   * most one value per map.
   */
  public static MapBinder<ExternalStorageService, String> bindIndexingDispatchStrategy(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, String.class);
  }

  /**
   * Per-storage StorageDefinition map; this and the map helpers after it only return the MapBinder
   * for a caller to fill with its own storage key.
   */
  public static MapBinder<ExternalStorageService, StorageDefinition> bindStorageDefinition (Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, StorageDefinition.class);
  }

  public static MapBinder<ExternalStorageService, StorageBridge.AvailabilityChecker> bindAvailabilityCheckers(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, StorageBridge.AvailabilityChecker.class);
  }

  public static MapBinder<ExternalStorageService, DataModelPublisher> bindDataModelPublishers(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, DataModelPublisher.class);
  }

  public static MapBinder<ExternalStorageService, DataModelSender> bindDataModelSenders(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, DataModelSender.class);
  }

  public static MapBinder<ExternalStorageService, CanIndexStrategy> bindCanIndexStrategies(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, CanIndexStrategy.class);
  }

  /**
   * The value type is the nested DataModelUpdater.StorageLevelUpdater, a different key from the
   * DataModelUpdater bound to UpdaterSelector in configure.
   */
  public static MapBinder<ExternalStorageService, DataModelUpdater.StorageLevelUpdater> bindDataModelUpdaters(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, DataModelUpdater.StorageLevelUpdater.class);
  }
  /**
   * Per-storage CustomEntityFinder map; like the other map helpers, this class declares the binder
   * but adds no entry.
   */
  public static MapBinder<ExternalStorageService, CustomEntityFinder> bindCustomEntityFinder(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, CustomEntityFinder.class);
  }

  public static MapBinder<ExternalStorageService, ClipboardPropertyToValueConverter> bindClipboardPropertyToValueConverter(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, ClipboardPropertyToValueConverter.class);
  }

  public static MapBinder<ExternalStorageService, UnstructuredDataConverter> bindUnstructuredDataConverter(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, UnstructuredDataConverter.class);
  }
  
  /**
   * Per-storage ReferenceResolverFactory map, declared in the same way as the converter maps above
   * it.
   */
  public static MapBinder<ExternalStorageService, ReferenceResolverFactory> bindReferenceResolver(Binder binder) {
    return MapBinder.newMapBinder(binder, ExternalStorageService.class, ReferenceResolverFactory.class);
  }

  /**
   * Unqualified set of PropertyValueGenerator entries; this class adds none itself.
   */
  public static Multibinder<PropertyValueGenerator> bindPropertyValueGenerator(Binder binder) {
    return Multibinder.newSetBinder(binder, PropertyValueGenerator.class);
  }

  /**
   * Creates a separate Set<IndexingStrategy<ClipboardPage>> for the given qualifier. The anonymous
   * TypeLiteral subclass keeps the generic argument that erasure would drop, and the qualifier
   * keeps, for example, the Batch set apart from the Incremental one.
   */
  private static void bindDispatchStrategy(Binder binder, Class<? extends Annotation> qualifier) {
    Multibinder<IndexingStrategy<ClipboardPage>> idxStrategyBinder = Multibinder.newSetBinder(
      binder,
      Key.get(
        new TypeLiteral<IndexingStrategy<ClipboardPage>>() {
        },
        qualifier
      )
    );
    // No scope is set, so Guice creates QueueDispatchStrategy per injection unless the class
    // declares a scope, and each qualified set can hold its own instance.
    idxStrategyBinder.addBinding().to(QueueDispatchStrategy.class);
  }

  /**
   * Adds SearchCapabilityTogglerImpl to the CapabilityToggler set; the set binder merges this
   * entry with any contributed elsewhere.
   */
  private void bindSearchCapabilityToggler(Binder binder) {
    Multibinder<CapabilityToggler> capabilityTogglerMultibinder = Multibinder.newSetBinder(binder, CapabilityToggler.class);
    capabilityTogglerMultibinder.addBinding().to(SearchCapabilityTogglerImpl.class);
  }

  /**
   * Same pattern for CapabilityActivator, with SearchCapabilityActivatorImpl as this module's
   * single entry.
   */
  private void bindSearchCapabilityActivator(Binder binder) {
    Multibinder<CapabilityActivator> activatorMultibinder = Multibinder.newSetBinder(binder, CapabilityActivator.class);
    activatorMultibinder.addBinding().to(SearchCapabilityActivatorImpl.class);
  }

  /**
   * Only declares the CapabilityAction set without adding entries, which is enough for Guice to
   * inject an empty Set<CapabilityAction> when no module contributes.
   */
  private static void bindSearchCapabilityActions(final Binder binder) {
    final Class<CapabilityAction> capabilityActionClass = CapabilityAction.class;
    Multibinder.newSetBinder(binder, capabilityActionClass);
  }

  /**
   * Guice records bindings here and resolves them only after every module has configured, so
   * statement order below does not change what gets injected. A second plain bind of any key in
   * this module or an installed one makes injector creation fail.
   */
  @Override
  protected void configure() {
    // Singleton, so every consumer reads the same DefaultIndexerSettings instance.
    bind(IndexerSettings.class).to(DefaultIndexerSettings.class).in(Singleton.class);
    // Binding without a target uses TrackingIdGenerator itself as the implementation, one instance
    // per injector.
    bind(TrackingIdGenerator.class).in(Singleton.class);
    // DefaultQueueItemDispatcher backs the infrastructure QueueItemDispatcher interface, shared
    // across the injector.
    bind(QueueItemDispatcher.class).to(DefaultQueueItemDispatcher.class).in(Singleton.class);
    bind(ProcessingGroupFinder.class).in(Singleton.class);


    //Statistics reporting
    if(EmbeddedEnvironmentUtils.isJUnitModeEnabled()) {
      // The JUnit-mode check runs once while the injector is built, so changing the mode later
      // does not affect injected StatusInfoManager; neither branch sets a scope here.
      bind(StatusInfoManager.class).to(StatusInfoManagerSimulator.class);
    } else {
      bind(StatusInfoManager.class).to(StatusInfoManagerImpl.class);
    }

    bind(ErrorCategorySaver.class).in(Singleton.class);

    //Entity Indexing
    bind(KeySelectionLogic.class);
    bind(BulkAttachmentGenerator.class).in(Singleton.class);
    // SafeModelUpdaterHandler is this module's entry in the RawRequestHandler set; other modules
    // can add to the same set.
    Multibinder<RawRequestHandler> requestRawHandlerMultiBinder = Multibinder
      .newSetBinder(binder(), RawRequestHandler.class);
    requestRawHandlerMultiBinder.addBinding().to(SafeModelUpdaterHandler.class);

    //Facades
    bind(LowLevelDatabaseAccess.class).toProvider(LowLevelDatabaseAccess.AccessProvider.class);
    // DatabaseFacadeImpl is a singleton, whereas the unscoped LowLevelDatabaseAccess binding above
    // asks its nested provider for a value on each injection.
    bind(DatabaseFacade.class).to(DatabaseFacadeImpl.class).in(Singleton.class);


    //Serializer
    bind(GeneratorLauncher.class);

    // This one PlatformFacade instance is handed to all three QueueFacade providers below.
    bind(PlatformFacade.class).to(PlatformFacadeImpl.class).in(Singleton.class);

    // Four qualified strategy sets, one per Indexing qualifier, each containing
    // QueueDispatchStrategy. ClassReindex gets a strategy set here but no queue configuration set
    // or queue facade of its own in this module.
    bindDispatchStrategy(binder(), Indexing.Batch.class);
    bindDispatchStrategy(binder(), Indexing.Incremental.class);
    bindDispatchStrategy(binder(), Indexing.Control.class);
    bindDispatchStrategy(binder(), Indexing.ClassReindex.class);

    bind(ClipboardPageToIndexContentConverter.class).in(Singleton.class);

    // Registers three PropertyValueProvider implementations, each tied to one of the factory's
    // qualifier annotations, and builds PropertyValueProviderFactory so its methods construct them
    // with the assisted arguments passed to create.
    install(new FactoryModuleBuilder()
      .implement(
        PropertyValueProvider.class,
        PropertyValueProviderFactory.SimpleProperty.class,
        SimplePropertyValueProvider.class
      )
      .implement(
        PropertyValueProvider.class,
        PropertyValueProviderFactory.DateTimeProperty.class,
        DateTimePropertyValueProvider.class
      ).implement(
        PropertyValueProvider.class,
        PropertyValueProviderFactory.DescriptionProperty.class,
        StrippedHTMLPropertyValueProvider.class
      )
      .build(PropertyValueProviderFactory.class));

    //Data Model
    bind(DatabaseIndexingProgressFacade.class).to(DatabaseIndexingProgressFacadeImpl.class).in(Singleton.class);
    // Unscoped; the @Indexing EventBus provider receives one instance and registers it when the
    // bus is created.
    bind(DatabaseEventListener.class);
    // The TypeLiteral is needed because BaseConverter is generic; a BaseConverter with any other
    // type argument does not match this binding.
    bind(new TypeLiteral<BaseConverter<IndexingProgress>>() {
    }).to(IndexingProgressConverter.class);
    bind(IndexingProgressDatabaseQueryExecutor.class);
    // DataModelUpdater resolves to UpdaterSelector; the per-storage StorageLevelUpdater map from
    // bindDataModelUpdaters is a separate binding.
    bind(DataModelUpdater.class).to(UpdaterSelector.class);
    bind(DataModelReloader.class).to(DataModelReloaderImpl.class);

    //Storage
    bind(DefaultStorageBridge.class);
    // StorageBridge links to the DefaultStorageBridge key, so both keys share that class's
    // binding; with no scope set here, each injection creates a new instance unless the class
    // declares a scope.
    bind(StorageBridge.class).to(Key.get(DefaultStorageBridge.class));

    //Attachment
    bind(AttachmentFacade.class).to(AttachmentFacadeImpl.class).in(Singleton.class);
    // Both attachment helpers come from nested providers, which are asked again for each injection
    // because these bindings are unscoped.
    bind(AttachmentLowLevelDatabaseOps.class).toProvider(AttachmentLowLevelDatabaseOps.AttachmentLowLevelDatabaseOpsProvider.class);
    bind(AttachmentTranslator.class).toProvider(AttachmentTranslator.AttachmentTranslatorProvider.class);

    bind(AttachmentContentParser.class).in(Singleton.class);
    bind(IndexContentToIndexContentBySizeConverter.class).in(Singleton.class);
    // PurgeLogicImpl serves PurgeLogic with no scope.
    bind(PurgeLogic.class).to(PurgeLogicImpl.class);

    // IndexerStatusAPISelector is the single IndexerStatusAPI, kept apart from the
    // StorageIndexerStatusAPI set that bindIndexerStatusAPI declares.
    bind(IndexerStatusAPI.class).to(IndexerStatusAPISelector.class).in(Singleton.class);
    // Declaring the three qualified queue-configuration sets here lets the queue facade and
    // processor manager providers be satisfied even when no module adds a QueueConfiguration; the
    // same holds for the dispatch-strategy string map.
    bindControlQueueConfiguration(binder());
    bindBatchQueueConfiguration(binder());
    bindIncrementalQueueConfiguration(binder());
    bindIndexingDispatchStrategy(binder());

    bindSearchCapabilityActions(binder());
    bindSearchCapabilityToggler(binder());
    bindSearchCapabilityActivator(binder());

    // Each method adds bindings for one area; since they only add to the binder, their order is
    // free.
    configureDispatcher();
    configureController();
    configureDataModel();
    configurePluggableExceptionHandler();
    configureProcessing();

    // Installed bindings count the same as those in configure, so a key bound plainly inside
    // CancelModule or either storage module must not also be bound here.
    install(new CancelModule());
    install(new PegaBIIndexingModule());
    install(new SRSIndexingModule());

  }


  private void configureController() {
    // The ControllerCommandHandler set is declared by IndexerInfrastructureModule's helper; this
    // module adds five handlers for starting, cancelling and purging batch indexing.
    Multibinder<ControllerCommandHandler> handlers = IndexerInfrastructureModule.bindCommandHandlers(binder());
    handlers.addBinding().to(StartEntityBatchIndexHandler.class);
    handlers.addBinding().to(StartGroupBatchIndexHandler.class);
    handlers.addBinding().to(CancelEntityBatchIndexHandler.class);
    handlers.addBinding().to(CancelAppBatchIndexHandler.class);
    handlers.addBinding().to(PurgeEntityIndexHandler.class);
  }

  private void configureDispatcher() {
    // configureDataModel opens the same ChangeDispatcher set, so from this module it ends up
    // holding the entity and attachment strategies plus DataModelChangeDispatcher.
    Multibinder<ChangeDispatcher> changeBinder = Multibinder.newSetBinder(binder(), ChangeDispatcher.class);
    changeBinder.addBinding().to(com.lanritec.platform.indexer.internal.engine.dispatcher.EntityDispatchStrategy.class);
    changeBinder.addBinding().to(com.lanritec.platform.indexer.internal.engine.dispatcher.AttachmentDispatchStrategy.class);

  }

  private void configureDataModel() {
    // Singleton scope makes the entries added to both the ChangeDispatcher and
    // RemoteChangeDispatcher sets below resolve to one shared instance.
    bind(DataModelChangeDispatcher.class).in(Singleton.class);
    bind(DefaultEntityIndexingRegistry.class).in(Singleton.class);
    // Both registry interfaces link to the singleton DefaultEntityIndexingRegistry key, so code
    // injecting either one talks to the same registry object.
    bind(EntityIndexingRegistry.class).to(Key.get(DefaultEntityIndexingRegistry.class));
    bind(GroupIndexingRegistry.class).to(Key.get(DefaultEntityIndexingRegistry.class));
    Multibinder<ChangeDispatcher> changeBinder = Multibinder.newSetBinder(binder(), ChangeDispatcher.class);
    changeBinder.addBinding().to(Key.get(DataModelChangeDispatcher.class));

    Multibinder<RemoteChangeDispatcher> remoteChangeBinder = Multibinder.newSetBinder(binder(), RemoteChangeDispatcher.class);
    // The same dispatcher handles both local and remote data model change notifications.
    remoteChangeBinder.addBinding().to(Key.get(DataModelChangeDispatcher.class));
  }

  private void configurePluggableExceptionHandler() {
    // A separate DefaultConsumer-qualified ExceptionConsumer<Exception> binding to
    // DefaultExceptionHandler; it is not an entry in the consumers set below.
    bind(new TypeLiteral<ExceptionConsumer<Exception>>() {
    }).annotatedWith(DefaultConsumer.class).to(DefaultExceptionHandler.class);

    // Seven consumers join the set declared by IndexerInfrastructureModule; Guice's multibinder
    // iterates them in the order they are bound here.
    Multibinder<ExceptionConsumer<?>> consumers = IndexerInfrastructureModule.bindExceptionConsumers(binder());
    consumers.addBinding().to(DatabaseIndexingExceptionHandler.class);
    consumers.addBinding().to(QueueExceptionHandler.class);
    consumers.addBinding().to(IndexingResponseExceptionHandler.class);
    consumers.addBinding().to(RuntimeExceptionHandler.class);
    consumers.addBinding().to(TypeConversionExceptionHandler.class);
    consumers.addBinding().to(FailedPurgeExceptionHandler.class);
    consumers.addBinding().to(IndexingFailedExceptionHandler.class);
  }

  private void configureProcessing() {
    // Binding of the unresolved-request handler is left entirely to IndexerInfrastructureModule.
    IndexerInfrastructureModule.bindUnresolvedRequestHandler(binder());

    // Register coders
    Multibinder<RequestCoder> coders = IndexerInfrastructureModule.bindRequestCoder(binder());
    // RequestCoder and RequestHandler sets both come from IndexerInfrastructureModule helpers; a
    // new request type is registered by adding its coder here and, where it has one, its handler
    // in the block below.
    coders.addBinding().to(BulkIndexRequestCoder.class);
    coders.addBinding().to(IncrementalIndexRequestCoder.class);
    coders.addBinding().to(IncrementalAttachmentIndexRequestCoder.class);
    coders.addBinding().to(EntityIndexRequestCoder.class);
    coders.addBinding().to(PurgeRequestCoder.class);
    coders.addBinding().to(BulkAttachmentRequestCoder.class);

    // Register handlers
    Multibinder<RequestHandler> handlers = IndexerInfrastructureModule.bindRequestHandler(binder());
    handlers.addBinding().to(BulkIndexRequestHandler.class);
    handlers.addBinding().to(IncrementalIndexRequestHandler.class);
    handlers.addBinding().to(IncrementalAttachmentIndexRequestHandler.class);
    handlers.addBinding().to(PurgeRequestHandler.class);
    handlers.addBinding().to(BulkAttachmentRequestHandler.class);
  }

  /**
   * Built once per injector. In JUnit mode SynchronousQueueFacadeImpl also receives the Batch
   * qualifier class; otherwise QueueFacadeImpl gets only the shared PlatformFacade and the Batch
   * queue set.
   */
  @Provides
  @Indexing.Batch
  @Singleton
  public QueueFacade provideBatchQueue(
    PlatformFacade platformFacade,
    @Indexing.Batch Set<QueueConfiguration> queues) {

    if(EmbeddedEnvironmentUtils.isJUnitModeEnabled()) {
      return new SynchronousQueueFacadeImpl(Indexing.Batch.class, platformFacade, queues);
    }
    return new QueueFacadeImpl(platformFacade, queues);
  }

  /**
   * Same construction as the batch provider, using the Incremental qualifier and queue set; the
   * qualifier on the method keeps it from clashing with the other two QueueFacade providers.
   */
  @Provides
  @Indexing.Incremental
  @Singleton
  public QueueFacade provideIncrementalQueue(
    PlatformFacade platformFacade,
    @Indexing.Incremental Set<QueueConfiguration> queues) {

    if(EmbeddedEnvironmentUtils.isJUnitModeEnabled()) {
      return new SynchronousQueueFacadeImpl(Indexing.Incremental.class, platformFacade, queues);
    }
    return new QueueFacadeImpl(platformFacade, queues);
  }

  /**
   * Control-qualified facade, built the same way from the Control queue set.
   */
  @Provides
  @Indexing.Control
  @Singleton
  public QueueFacade provideControlQueue(
    PlatformFacade platformFacade,
    @Indexing.Control Set<QueueConfiguration> queues) {

    if(EmbeddedEnvironmentUtils.isJUnitModeEnabled()) {
      return new SynchronousQueueFacadeImpl(Indexing.Control.class, platformFacade, queues);
    }
    return new QueueFacadeImpl(platformFacade, queues);
  }

  /**
   * Each processor manager takes the same qualified QueueConfiguration set as its matching
   * QueueFacade, so both see identical configurations for one qualifier; unlike the facades, these
   * providers have no JUnit-mode branch.
   */
  @Provides
  @Indexing.Batch
  @Singleton
  public QueueProcessorManager provideBatchQueueProcessorManager(@Indexing.Batch Set<QueueConfiguration> queues) {
    return new QueueProcessorManagerImpl(queues);
  }

  @Provides
  @Indexing.Incremental
  @Singleton
  public QueueProcessorManager provideIncrementalQueueProcessorManager(@Indexing.Incremental Set<QueueConfiguration> queues) {
    return new QueueProcessorManagerImpl(queues);
  }

  @Provides
  @Indexing.Control
  @Singleton
  public QueueProcessorManager provideControlQueueProcessorManager(@Indexing.Control Set<QueueConfiguration> queues) {
    return new QueueProcessorManagerImpl(queues);
  }

  /**
   * Creates the bus named Indexer and registers the listener before returning, so the first event
   * posted already reaches its subscriber methods; Guava's plain EventBus calls subscribers on the
   * posting thread.
   */
  @Provides
  @Indexing
  @Singleton
  public EventBus createEventBus(DatabaseEventListener listener) {
    EventBus eventBus = new EventBus("Indexer");
    eventBus.register(listener);
    return eventBus;
  }

  /**
   * Keys are case-sensitive single-character type codes, so 'I' and 'i' are separate entries, and
   * a code absent from the map, such as 'X', gets null from Map.get. ImmutableMap's builder
   * rejects a repeated key when build runs, so each code can be put only once.
   */
  @Provides
  @DefaultPropertyValueProvider
  @Singleton
  Map<Character, PropertyValueProvider> createPropertyValueProvider(PropertyValueProviderFactory factory) {
    return ImmutableMap
      .<Character, PropertyValueProvider>builder()
      // M type : Date or date/time
      .put(
        'M', factory.create(
        dateTime -> DateTimeParser.parse(dateTime, IndexerConstants.POSSIBLE_DATETIME_FORMATS),
        IndexerConstants.DATE_TIME_OUTPUT_FORMATTER))
      // C type : time
      .put(
        'C', factory.create(
        time -> DateTimeParser.parse(time, IndexerConstants.POSSIBLE_TIME_FORMATS),
        IndexerConstants.TIME_OUTPUT_FORMATTER))
      // R type: decimal
      .put(
        'R', factory.create(ClipboardProperty::toBigDecimal))
      // E type: double
      .put(
        'E', factory.create(ClipboardProperty::toDouble))
      // N type: Integer
      .put(
        'N', factory.create(ClipboardProperty::toInteger))
      // S and B types: boolean
      .put(
        'S', factory.create(ClipboardProperty::toBoolean))
      .put(
        'B', factory.create(ClipboardProperty::toBoolean))
      // P and H types: indexed as an empty string
      .put(
        'P', factory.create(clipbaoardProperty -> ""))
      .put(
        'H', factory.create(clipbaoardProperty -> ""))
      // T, I and i types: indexed as a string
      .put(
        'T', factory.create(ClipboardProperty::toString))
      .put(
        'I', factory.create(ClipboardProperty::toString))
      .put(
        'i', factory.create(ClipboardProperty::toString))
      .build();
  }
}
