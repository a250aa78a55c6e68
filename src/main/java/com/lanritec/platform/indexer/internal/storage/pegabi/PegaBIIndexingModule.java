/*
 * Guice module that plugs the BI storage into the indexer's extension points. configure adds,
 * under the PEGA_BI storage key, the implementations the indexer looks up per storage, binds the
 * REST client and the BI engine APIs, and adds exception handlers and queue configurations to
 * shared sets. The value converter for that key is the qualified instance built by the provider
 * method, which adds BI date and description handling on top of the default property value
 * providers.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.BICommandAPI;
import com.lanritec.belvarex.priv.biindexing.BIStatusAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionConsumer;
import com.lanritec.platform.indexer.internal.engine.IndexerConstants;
import com.lanritec.platform.indexer.internal.engine.IndexerModule;
import com.lanritec.platform.indexer.internal.engine.dispatcher.customfinder.LoggingEntityFinder;
import com.lanritec.platform.indexer.internal.engine.model.reference.NestedReferenceResolver;
import com.lanritec.platform.indexer.internal.engine.model.updater.GroupLevelUpdater;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.DateTimeParser;
import com.lanritec.platform.indexer.internal.engine.serializer.DefaultPropertyValueProvider;
import com.lanritec.platform.indexer.internal.engine.serializer.PropertyValueProviderFactory;
import com.lanritec.platform.indexer.internal.infrastructure.IndexerInfrastructureModule;
import com.lanritec.platform.indexer.internal.storage.pegabi.error.PegaBINoResponseExceptionHandler;
import com.lanritec.platform.indexer.internal.storage.pegabi.error.PegaBIResponseExceptionHandler;
import com.lanritec.platform.indexer.internal.storage.pegabi.queue.PegaBIBatchQueue;
import com.lanritec.platform.indexer.internal.storage.pegabi.queue.PegaBIControlQueue;
import com.lanritec.platform.indexer.internal.storage.pegabi.queue.PegaBIIncrementalQueue;
import com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge.BIIndexingEngineImpl;
import com.lanritec.platform.indexer.internal.storage.pegabi.serializer.PegaBIUnstructuredDataConverter;
import com.lanritec.platform.indexer.storage.pegabi.BIIndexingEngine;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.Map;

import javax.inject.Singleton;

public class PegaBIIndexingModule extends AbstractModule {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Property name the converter matches by name, unlike the type-character key used for dates.
     */
    public static final String PY_DESCRIPTION = "pyDescription";

    @Override
    protected void configure() {
        // Each entry in this group is keyed by the storage constant, so the indexer selects these
        // implementations for the BI storage only.
        IndexerModule.bindAvailabilityCheckers(binder()).addBinding(ExternalStorageServiceImpl.PEGA_BI).to(PegaBIAvailabilityChecker.class);

        IndexerModule.bindDataModelUpdaters(binder()).addBinding(ExternalStorageServiceImpl.PEGA_BI).to(GroupLevelUpdater.class);

        IndexerModule.bindCustomEntityFinder(binder()).addBinding(ExternalStorageServiceImpl.PEGA_BI).to(LoggingEntityFinder.class);

        // Bound to the qualified key so the entry resolves to the converter made by the provider
        // method below, not to an unqualified ClipboardPropertyToValueConverter.
        IndexerModule.bindClipboardPropertyToValueConverter(binder()).addBinding(ExternalStorageServiceImpl.PEGA_BI)
                .to(Key.get(ClipboardPropertyToValueConverter.class, ExternalStorageService.PegaBI.class));

        IndexerModule.bindUnstructuredDataConverter(binder()).addBinding(ExternalStorageServiceImpl.PEGA_BI).to(PegaBIUnstructuredDataConverter.class);

        // A ready factory instance is bound rather than a class, so the injector constructs
        // nothing for this entry.
        IndexerModule.bindReferenceResolver(binder())
                .addBinding(ExternalStorageServiceImpl.PEGA_BI).toInstance(NestedReferenceResolver.FACTORY);

        // The REST client is one instance per injector; the three engine API bindings below are
        // unscoped here, so they share an instance only if the implementation class declares a
        // scope itself.
        bind(PegaBIRestConnectAPI.class).to(PegaBIRestConnectImpl.class).in(Singleton.class);
        bind(BIStatusAPI.class).to(BIIndexingEngineImpl.class);
        bind(BIIndexingEngine.class).to(BIIndexingEngineImpl.class);
        bind(BICommandAPI.class).to(BIIndexingEngineImpl.class);

        configurePluggableExceptionHandler();
        configureQueues();
    }

    private void configurePluggableExceptionHandler() {
        // Handlers and queue setups go into unkeyed set binders, so they are collected together
        // rather than looked up by storage key.
        Multibinder<ExceptionConsumer<?>> consumers = IndexerInfrastructureModule.bindExceptionConsumers(binder());
        consumers.addBinding().to(PegaBIResponseExceptionHandler.class);
        consumers.addBinding().to(PegaBINoResponseExceptionHandler.class);
    }

    private void configureQueues() {
        IndexerModule.bindControlQueueConfiguration(binder()).addBinding().to(PegaBIControlQueue.class);
        IndexerModule.bindBatchQueueConfiguration(binder()).addBinding().to(PegaBIBatchQueue.class);
        IndexerModule.bindIncrementalQueueConfiguration(binder()).addBinding().to(PegaBIIncrementalQueue.class);
    }

    /**
     * Singleton under the BI qualifier, so one converter is built per injector; the default
     * providers come from the map carrying the default-provider qualifier.
     */
    @Provides
    @ExternalStorageService.PegaBI
    @Singleton
    ClipboardPropertyToValueConverter createClipboardPropertyToValueConverter(
            @DefaultPropertyValueProvider Map<Character, PropertyValueProvider> propertyValueProviders,
            PropertyValueProviderFactory propertyValueProviderFactory) {

        // Date text is parsed against the indexer's possible date formats and formatted again with
        // the GMT ISO date formatter from the constants.
        PropertyValueProvider datePropertyValueProvider =
                propertyValueProviderFactory.create(
                        date -> DateTimeParser.parse(date, IndexerConstants.POSSIBLE_DATE_FORMATS),
                        PegaBIConstants.PEGA_BI_DATE_FORMATTER);
        PropertyValueProvider stripHTMLPropertyValueProvider = propertyValueProviderFactory.create();
        // The provider passed to builder uses ClipboardProperty.toString; the default providers
        // are added next, then the 'D' type entry and the pyDescription name entry.
        return ClipboardPropertyToValueConverter.builder(
                propertyValueProviderFactory.create(ClipboardProperty::toString))
                .addAll(propertyValueProviders)
                .add('D', datePropertyValueProvider)
                .add(PY_DESCRIPTION, stripHTMLPropertyValueProvider)
                .build();
    }
}
