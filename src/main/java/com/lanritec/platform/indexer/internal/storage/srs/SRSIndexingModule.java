/*
 * Guice module that wires search-service indexing into the shared indexer. Most engine extension
 * points are map bindings keyed by the search service, so the engine finds this storage's
 * availability checker, publisher, sender, updater, finder, converters, storage definition and
 * reference resolver under that key. Set bindings add the status API, property value generators,
 * exception consumers, upgrade task and queue configurations alongside those of other modules.
 * Plain bindings claim the indexing command and status APIs, and a provider method builds the
 * qualified clipboard property converter that one map entry points at.
 */
package com.lanritec.platform.indexer.internal.storage.srs;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingCommandAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.processing.status.RemainingTimeGenerator;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;
import com.lanritec.platform.indexer.engine.storage.StorageDefinition;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionConsumer;
import com.lanritec.platform.indexer.internal.engine.IndexerConstants;
import com.lanritec.platform.indexer.internal.engine.IndexerModule;
import com.lanritec.platform.indexer.internal.engine.dispatcher.customfinder.PlatformClassFinder;
import com.lanritec.platform.indexer.internal.engine.error.handler.IndexingResponseExceptionHandler;
import com.lanritec.platform.indexer.internal.engine.facade.processing.DefaultCanIndexStrategy;
import com.lanritec.platform.indexer.internal.engine.model.publisher.DeploymentLevelPublisher;
import com.lanritec.platform.indexer.internal.engine.model.reference.FlatReferenceResolver;
import com.lanritec.platform.indexer.internal.engine.model.updater.DeploymentLevelUpdater;
import com.lanritec.platform.indexer.internal.engine.processing.status.RemainingTimeGeneratorImpl;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.DateTimeParser;
import com.lanritec.platform.indexer.internal.engine.serializer.DefaultPropertyValueProvider;
import com.lanritec.platform.indexer.internal.engine.serializer.PropertyValueProviderFactory;
import com.lanritec.platform.indexer.internal.infrastructure.IndexerInfrastructureModule;
import com.lanritec.platform.indexer.internal.publication.PublicationModule;
import com.lanritec.platform.indexer.internal.storage.srs.error.AuthenticationExceptionHandler;
import com.lanritec.platform.indexer.internal.storage.srs.error.ConnectionFailedExceptionHandler;
import com.lanritec.platform.indexer.internal.storage.srs.error.LargePayloadExceptionHandler;
import com.lanritec.platform.indexer.internal.storage.srs.error.StorageFailedExceptionHandler;
import com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSSender;
import com.lanritec.platform.indexer.internal.storage.srs.queue.SRSBatchQueue;
import com.lanritec.platform.indexer.internal.storage.srs.queue.SRSControlQueue;
import com.lanritec.platform.indexer.internal.storage.srs.queue.SRSIncrementalQueue;
import com.lanritec.platform.indexer.internal.storage.srs.rulebridge.SRSIndexingEngineImpl;
import com.lanritec.platform.indexer.internal.storage.srs.rulebridge.SRSStatusAPI;
import com.lanritec.platform.indexer.internal.storage.srs.rulebridge.SRSStatusEngineImpl;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.ClassGroupGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.DataInstanceNameGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.DataIsExternalGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.RuleCollapsePropertyGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.RuleInstanceNameGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.RuleIsExternalGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.SRSUnstructuredDataConverter;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.WorkInstanceNameGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.serializer.WorkIsExternalGenerator;
import com.lanritec.platform.indexer.internal.storage.srs.upgrade.SRSUpgradeTask;
import com.lanritec.platform.indexer.storage.srs.Flows;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.Map;

public class SRSIndexingModule extends AbstractModule {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Property name used as a key in the converter built at the end of this class, so values of this
   * property get their own provider instead of a type-keyed one.
   */
  public static final String PY_DESCRIPTION = "pyDescription";

  @Override
  protected void configure() {
    // Each addBinding(SEARCH_SERVICE) below adds one entry to a map binder. Guice reports an error
    // when one key is bound twice in a map binder that does not permit duplicates, so this key
    // must belong to this storage alone.
    IndexerModule.bindAvailabilityCheckers(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(SRSAvailabilityChecker.class);
    IndexerModule.bindDataModelPublishers(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(DeploymentLevelPublisher.class);
    IndexerModule.bindDataModelSenders(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(SRSSender.class);
    IndexerModule.bindCanIndexStrategies(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(DefaultCanIndexStrategy.class);
    IndexerModule.bindDataModelUpdaters(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(DeploymentLevelUpdater.class);
    IndexerModule.bindCustomEntityFinder(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(PlatformClassFinder.class);
    // Points the map entry at the converter qualified with SearchAndReportingService, which is
    // produced by the @Provides method at the end of this class. The qualifier must match there,
    // or injection fails with a missing binding.
    IndexerModule.bindClipboardPropertyToValueConverter(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(
            Key.get(
                ClipboardPropertyToValueConverter.class,
                ExternalStorageService.SearchAndReportingService.class));
    // A set binding with no key, so this status API joins those of other storage modules instead
    // of replacing them.
    IndexerModule.bindIndexerStatusAPI(binder()).addBinding().to(SRSStatusAPI.class);
    // Built once here and bound as an instance. The deployment group comes from SRS_DEPLOYMENT,
    // and each platformBaseClass call pairs a class-name root with an entity name: 'Rule-' with
    // '@AllRules' and 'Data-' with '@OtherDataInstances'.
    IndexerModule.bindStorageDefinition(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .toInstance(
            new StorageDefinition.Builder()
                .deploymentGroupName(SRSConstants.SRS_DEPLOYMENT)
                .platformBaseClass(SRSConstants.ALL_RULES_ROOT, SRSConstants.ALL_RULES_ENTITY)
                .platformBaseClass(
                    SRSConstants.OTHER_DATA_INSTANCES_ROOT, SRSConstants.OTHER_DATA_INSTANCES_ENTITY)
                .build());
    IndexerModule.bindUnstructuredDataConverter(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .to(SRSUnstructuredDataConverter.class);
    // The resolver factory is a static shared object bound with toInstance, so every injection
    // receives that same object.
    IndexerModule.bindReferenceResolver(binder())
        .addBinding(ExternalStorageServiceImpl.SEARCH_SERVICE)
        .toInstance(FlatReferenceResolver.FACTORY);
    // Property value generators are a set binding. configurePropertyGenerators also adds to this
    // same multibinder.
    IndexerModule.bindPropertyValueGenerator(binder())
        .addBinding()
        .to(RuleInstanceNameGenerator.class);
    IndexerModule.bindPropertyValueGenerator(binder())
        .addBinding()
        .to(DataInstanceNameGenerator.class);
    IndexerModule.bindPropertyValueGenerator(binder())
        .addBinding()
        .to(DataIsExternalGenerator.class);
    IndexerModule.bindPropertyValueGenerator(binder())
        .addBinding()
        .to(RuleIsExternalGenerator.class);
    IndexerModule.bindPropertyValueGenerator(binder())
        .addBinding()
        .to(RuleCollapsePropertyGenerator.class);
    IndexerModule.bindPropertyValueGenerator(binder())
        .addBinding()
        .to(WorkIsExternalGenerator.class);
    IndexerModule.bindPropertyValueGenerator(binder())
        .addBinding()
        .to(ClassGroupGenerator.class);
    // Plain bindings, so only one module in the injector may bind IndexingCommandAPI and
    // IndexingStatusAPI. A second binding for either type makes Guice fail when the injector is
    // created.
    bind(IndexingCommandAPI.class).to(SRSIndexingEngineImpl.class);
    bind(IndexingStatusAPI.class).to(SRSStatusEngineImpl.class);
    // Singleton scope keeps one RemainingTimeGenerator per injector, so any state it holds is
    // shared by all its users.
    bind(RemainingTimeGenerator.class).to(RemainingTimeGeneratorImpl.class).in(Singleton.class);
    IndexerInfrastructureModule.bindUpgradeTask(binder()).addBinding().to(SRSUpgradeTask.class);
    // The helpers below only add further bindings. Guice keeps set elements in the order they were
    // added, so moving these calls changes only the iteration order of the affected sets.
    configurePluggableExceptionHandler();
    configurePublicationFlows();
    configureQueues();
    configurePropertyGenerators();
  }

  /**
   * Registers five exception consumers in one set. Guice creates each handler, and the set
   * iterates them in the order they are added here.
   */
  private void configurePluggableExceptionHandler() {
    Multibinder<ExceptionConsumer<?>> consumers =
        IndexerInfrastructureModule.bindExceptionConsumers(binder());
        consumers.addBinding().to(IndexingResponseExceptionHandler.class);
        consumers.addBinding().to(AuthenticationExceptionHandler.class);
        consumers.addBinding().to(StorageFailedExceptionHandler.class);
        consumers.addBinding().to(ConnectionFailedExceptionHandler.class);
        consumers.addBinding().to(LargePayloadExceptionHandler.class);
  }

  /**
   * Registers the application, platform and unpublish search flows through the publication
   * module's storage flow binding.
   */
  private void configurePublicationFlows() {
    PublicationModule.bindStorageFlow(binder(), Flows.SEARCH_FLOW_APPLICATION);
    PublicationModule.bindStorageFlow(binder(), Flows.SEARCH_FLOW_PLATFORM);
    PublicationModule.bindStorageFlow(binder(), Flows.SEARCH_UNPUBLISH_FLOW);
  }

  /**
   * Adds one configuration each for the control, batch and incremental queues. Each goes into its
   * own set, so other storages can add theirs beside it.
   */
  private void configureQueues() {
    IndexerModule.bindControlQueueConfiguration(binder()).addBinding().to(SRSControlQueue.class);
    IndexerModule.bindBatchQueueConfiguration(binder()).addBinding().to(SRSBatchQueue.class);
    IndexerModule.bindIncrementalQueueConfiguration(binder()).addBinding().to(SRSIncrementalQueue.class);
  }

  /**
   * Fills the generator set, including WorkInstanceNameGenerator, which configure does not add
   * directly.
   */
  private void configurePropertyGenerators() {

    Multibinder<PropertyValueGenerator> binder = IndexerModule.bindPropertyValueGenerator(binder());
    binder.addBinding().to(RuleInstanceNameGenerator.class);
    binder.addBinding().to(DataInstanceNameGenerator.class);
    binder.addBinding().to(WorkInstanceNameGenerator.class);
    binder.addBinding().to(DataIsExternalGenerator.class);
    binder.addBinding().to(RuleIsExternalGenerator.class);
    binder.addBinding().to(RuleCollapsePropertyGenerator.class);
    binder.addBinding().to(WorkIsExternalGenerator.class);
    binder.addBinding().to(ClassGroupGenerator.class);
  }

  @Provides
  @ExternalStorageService.SearchAndReportingService
  @Singleton
  ClipboardPropertyToValueConverter createClipboardPropertyToValueConverter(
      @DefaultPropertyValueProvider Map<Character, PropertyValueProvider> propertyValueProviders,
      PropertyValueProviderFactory propertyValueProviderFactory) {
    // Date provider: the lambda parses a raw value with DateTimeParser against
    // IndexerConstants.POSSIBLE_DATE_FORMATS, and it is paired with SRS_DATE_FORMATTER, the GMT
    // yyyy-MM-dd pattern.
    PropertyValueProvider datePropertyValueProvider =
        propertyValueProviderFactory.create(
            date -> DateTimeParser.parse(date, IndexerConstants.POSSIBLE_DATE_FORMATS),
            SRSConstants.SRS_DATE_FORMATTER);
    // Created with the factory's no-argument create. Below it is keyed by property name instead of
    // by a type character.
    PropertyValueProvider stripHTMLPropertyValueProvider = propertyValueProviderFactory.create();

    // The toString-based provider is passed to builder() on its own, apart from the keyed entries.
    // The 'D' and pyDescription entries are added after addAll of the defaults, so the builder
    // sees them last for any key they share with a default.
    return ClipboardPropertyToValueConverter.builder(
            propertyValueProviderFactory.create(ClipboardProperty::toString))
        .addAll(propertyValueProviders)
        .add('D', datePropertyValueProvider)
        .add(PY_DESCRIPTION, stripHTMLPropertyValueProvider)
        .build();
  }
}
