/*
 * Wires the publication part of the indexer into Guice. configure binds single services to their
 * implementations, then calls helpers that fill sets of pluggable parts through Multibinder: flow
 * parts, change dispatchers, capability actions, controller command handlers, request processing
 * and relevant-information readers. The flow helper adds sources, transformers, one output, one
 * property source and several property adders, each to its own set binding. The public static bind
 * helpers target the same set keys, so another module can pass its own binder to them and extend
 * those sets. The nested provider creates the PublicationErrorWriter and subscribes it to the
 * event bus qualified with @Indexing.
 */
package com.lanritec.platform.indexer.internal.publication;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityAction;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.internal.infrastructure.IndexerInfrastructureModule;
import com.lanritec.platform.indexer.internal.publication.controller.PublishDataModelCommandHandler;
import com.lanritec.platform.indexer.internal.publication.controller.ResetDataModelCommandHandler;
import com.lanritec.platform.indexer.internal.publication.controller.UnpublishDataModelCommandHandler;
import com.lanritec.platform.indexer.internal.publication.controller.capability.PublishDefaultDataModelAction;
import com.lanritec.platform.indexer.internal.publication.controller.capability.ResetDataModelAction;
import com.lanritec.platform.indexer.internal.publication.controller.capability.SRSConnectivityCheckerAction;
import com.lanritec.platform.indexer.internal.publication.dispatcher.ModelChangeDispatcher;
import com.lanritec.platform.indexer.internal.publication.error.PublicationErrorWriter;
import com.lanritec.platform.indexer.internal.publication.facade.ApplicationFacadeImpl;
import com.lanritec.platform.indexer.internal.publication.facade.CustomSearchPropertyFacadeImpl;
import com.lanritec.platform.indexer.internal.publication.facade.ResetDataModelLogic;
import com.lanritec.platform.indexer.internal.publication.facade.relevant.DataRelevantInformationReader;
import com.lanritec.platform.indexer.internal.publication.facade.relevant.RelevantInformationReader;
import com.lanritec.platform.indexer.internal.publication.facade.relevant.WorkRelevantInformationReader;
import com.lanritec.platform.indexer.internal.publication.flow.FlowRunner;
import com.lanritec.platform.indexer.internal.publication.flow.PublishedDataModelOutput;
import com.lanritec.platform.indexer.internal.publication.flow.RelevantInformationSource;
import com.lanritec.platform.indexer.internal.publication.flow.RuleDataSource;
import com.lanritec.platform.indexer.internal.publication.flow.UnpublishSource;
import com.lanritec.platform.indexer.internal.publication.flow.serializer.PublishedDataModelSerializer;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.AddArtificialPropertyTransformer;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.ApplyInheritanceTransformer;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.CustomSearchPropertiesTransformer;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.GenericReferenceTransformer;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.ImportNecessaryEmbedClasses;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.InheritFTSExclusionListTransformer;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.PredefinedPropertyTransformer;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.CaseAttachmentVirtualClassPropertyAdder;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.ClassGroupPropertyAdder;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.DataIsExternalPropertyAdder;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.RuleCollapsePropertyAdder;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.RuleIsExternalPropertyAdder;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.WorkInstanceNamePropertyAdder;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder.WorkIsExternalPropertyAdder;
import com.lanritec.platform.indexer.internal.publication.metadata.SearchPropertySource;
import com.lanritec.platform.indexer.internal.publication.metadata.SelectingPropertySource;
import com.lanritec.platform.indexer.internal.publication.model.ClipboardDecoder;
import com.lanritec.platform.indexer.internal.publication.model.DefaultModelFactory;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequestCoder;
import com.lanritec.platform.indexer.internal.publication.processing.ModelChangeRequestHandler;
import com.lanritec.platform.indexer.internal.publication.rulebridge.PublicationAPIImpl;
import com.lanritec.platform.indexer.internal.storage.srs.flow.AddVirtualEntityTransformer;
import com.lanritec.platform.indexer.internal.storage.srs.flow.RemoveRuleSubClassesTransformer;
import com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSDelete;
import com.lanritec.platform.indexer.publication.facade.ApplicationFacade;
import com.lanritec.platform.indexer.publication.facade.CustomSearchPropertyFacade;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.indexer.publication.flow.FlowExecutor;
import com.lanritec.platform.indexer.publication.flow.FlowOutput;
import com.lanritec.platform.indexer.publication.flow.FlowSource;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.metadata.ModelPropertySource;
import com.lanritec.platform.indexer.publication.metadata.PredefinedPropertySource;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class PublicationModule extends AbstractModule {
    /**
     * ModuleVersion.register runs once, when the class is initialized, and its result is kept in
     * VERSION.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Binding all implementations of {@link ModelPropertySource} to {@link ModelPropertySource} on the specified binder.
     * @param bindings  The binder to bind the property sources to.
     * @param types   The implementation classes.
     */
    public static void bindPropertySources(Binder bindings, Collection<Class<? extends ModelPropertySource>> types) {
        // newSetBinder with the same element type always refers to one set for the whole injector,
        // so calls from several modules add to the same Set<ModelPropertySource>. Passing an empty
        // collection still declares the set, which is then injected as empty.
        Multibinder<ModelPropertySource> propertySources = Multibinder.newSetBinder(bindings, ModelPropertySource.class);
        for (Class<? extends ModelPropertySource> type : types) {
            propertySources.addBinding().to(type);
        }
    }

    /**
     * Binding all implementations of {@link PropertyAdder} to {@link PropertyAdder} on the specified binder.
     * @param bindings  the binder to bind the property adders to
     * @param propertyAdders    the implementation classes
     */
    public static void bindPropertyAdders(Binder bindings, Collection<Class<? extends PropertyAdder>> propertyAdders) {
        // Adders are added in the collection's iteration order, and Multibinder keeps binding
        // order in the injected set, so passing an ImmutableList fixes the order in which
        // consumers see them.
        Multibinder<PropertyAdder> propertyAdderMulti = Multibinder.newSetBinder(bindings, PropertyAdder.class);
        for (Class<? extends PropertyAdder> adder : propertyAdders) {
            propertyAdderMulti.addBinding().to(adder);
        }
    }

    /**
     * Takes Keys rather than classes, so callers can add annotated or generic bindings. Each key
     * is only linked here, so its target must be resolvable when the injector is built.
     */
    public static void bindFlowSources(Binder bindings, Collection<Key<? extends FlowSource>> classes) {
        Multibinder<FlowSource> mapBinding = Multibinder.newSetBinder(bindings, FlowSource.class);
        for (Key<? extends FlowSource> clazz : classes) {
            mapBinding.addBinding().to(clazz);
        }
    }

    public static void bindFlowTransformers(Binder bindings, Collection<Key<? extends FlowTransformer>> classes) {
        Multibinder<FlowTransformer> mapBinding = Multibinder.newSetBinder(bindings, FlowTransformer.class);
        for (Key<? extends FlowTransformer> clazz : classes) {
            mapBinding.addBinding().to(clazz);
        }
    }

    public static void bindFlowOutputs(Binder bindings, Collection<Key<? extends FlowOutput>> classes) {
        Multibinder<FlowOutput> mapBinding = Multibinder.newSetBinder(bindings, FlowOutput.class);
        for (Key<? extends FlowOutput> clazz : classes) {
            mapBinding.addBinding().to(clazz);
        }
    }

    /**
     * Unlike the other helpers, this binds a ready-made object, so every injection of
     * Set<FlowDefinition> shares this same FlowDefinition instance.
     */
    public static void bindStorageFlow(Binder bindings, FlowDefinition flowDefinition) {
        Multibinder<FlowDefinition> mapBinding = Multibinder.newSetBinder(bindings, FlowDefinition.class);
        mapBinding.addBinding().toInstance(flowDefinition);
    }


    @Override
    protected void configure() {
        // Declaring the set here lets Set<FlowDefinition> be injected even when no module calls
        // bindStorageFlow; in that case the set is empty.
        Multibinder<FlowDefinition> flowDefinitionsBinding = Multibinder.newSetBinder(binder(), FlowDefinition.class);
        // Untargeted bindings register these concrete classes explicitly, so a missing dependency
        // is reported when the injector is created rather than on first use.
        bind(PublishedDataModelSerializer.class);
        bind(ClipboardDecoder.class);
        bind(ResetDataModelLogic.class);

        bind(SRSDelete.class);
        // FlowRunner behind FlowExecutor is one instance per injector, whereas the unscoped
        // bindings below give a fresh instance to each injection point.
        bind(FlowExecutor.class).to(FlowRunner.class).in(Singleton.class);
        bind(PredefinedPropertySource.class).to(SelectingPropertySource.class);
        bind(DataModelPublicationAPI.class).to(PublicationAPIImpl.class);
        bind(ModelFactory.class).to(DefaultModelFactory.class);
        // asEagerSingleton makes Guice call the provider's get once while the injector is built,
        // so exactly one writer is created and subscribed to the bus. With no scope, each
        // injection would create and subscribe another writer.
        bind(PublicationErrorWriter.class).toProvider(PublicationErrorWriterProvider.class).asEagerSingleton();
        bind(CustomSearchPropertyFacade.class).to(CustomSearchPropertyFacadeImpl.class).in(Singleton.class);
        bind(ApplicationFacade.class).to(ApplicationFacadeImpl.class).in(Singleton.class);

        configureFlow();
        configureChangeDispatcher();
        configureCapabilityActions();
        configureController();
        configureProcessing();
        configureRelevantInformationReading();
    }

    private void configureFlow() {
        bind(PublishedDataModelOutput.class);
        // Three sources go into Set<FlowSource>: relevant information, rule data and unpublishing.
        bindFlowSources(binder(), ImmutableList.of(
                Key.get(RelevantInformationSource.class),
                Key.get(RuleDataSource.class),
                Key.get(UnpublishSource.class)
        ));
        // Multibinder keeps this binding order, so any consumer that iterates Set<FlowTransformer>
        // sees the transformers in the order listed here. Moving an entry changes that order.
        bindFlowTransformers(binder(), ImmutableList.of(
                Key.get(CustomSearchPropertiesTransformer.class),
                Key.get(RemoveRuleSubClassesTransformer.class),
                Key.get(AddVirtualEntityTransformer.class),
                Key.get(ApplyInheritanceTransformer.class),
                Key.get(AddArtificialPropertyTransformer.class),
                Key.get(ImportNecessaryEmbedClasses.class),
                Key.get(GenericReferenceTransformer.class),
                Key.get(PredefinedPropertyTransformer.class),
                Key.get(InheritFTSExclusionListTransformer.class)
        ));
        // PublishedDataModelOutput is also bound untargeted at the top of this method, and this
        // set element is linked to that binding.
        bindFlowOutputs(binder(), ImmutableList.of(Key.get(PublishedDataModelOutput.class)));

        // SearchPropertySource is currently the only element of Set<ModelPropertySource> added by
        // this module.
        bindPropertySources(binder(), ImmutableList.of(
                SearchPropertySource.class
        ));

        // Seven adders go into Set<PropertyAdder> in this order, which the injected set keeps.
        bindPropertyAdders(binder(), ImmutableList.of(
                RuleCollapsePropertyAdder.class,
                RuleIsExternalPropertyAdder.class,
                DataIsExternalPropertyAdder.class,
                CaseAttachmentVirtualClassPropertyAdder.class,
                WorkIsExternalPropertyAdder.class,
                WorkInstanceNamePropertyAdder.class,
                ClassGroupPropertyAdder.class
        ));
    }

    private void configureCapabilityActions() {
        // Three actions join Set<CapabilityAction>; other modules that use the same set binder can
        // add more.
        Multibinder<CapabilityAction> actionMultibinder = Multibinder.newSetBinder(binder(), CapabilityAction.class);
        actionMultibinder.addBinding().to(PublishDefaultDataModelAction.class);
        actionMultibinder.addBinding().to(ResetDataModelAction.class);
        actionMultibinder.addBinding().to(SRSConnectivityCheckerAction.class);
    }

    private void configureController() {
        // The set binder comes from IndexerInfrastructureModule's helper rather than from
        // newSetBinder here, so these three handlers join whatever handler set that module
        // defines.
        Multibinder<ControllerCommandHandler> handlers = IndexerInfrastructureModule.bindCommandHandlers(binder());
        handlers.addBinding().to(PublishDataModelCommandHandler.class);
        handlers.addBinding().to(UnpublishDataModelCommandHandler.class);
        handlers.addBinding().to(ResetDataModelCommandHandler.class);
    }

    private void configureChangeDispatcher() {
        Multibinder<ChangeDispatcher> changeBinder = Multibinder.newSetBinder(binder(), ChangeDispatcher.class);
        changeBinder.addBinding().to(ModelChangeDispatcher.class);
    }

    private void configureProcessing() {
        // addBinding is chained directly on the set binders returned by
        // IndexerInfrastructureModule, adding one handler and one coder for model change requests.
        IndexerInfrastructureModule.bindRequestHandler(binder()).addBinding().to(ModelChangeRequestHandler.class);
        IndexerInfrastructureModule.bindRequestCoder(binder()).addBinding().to(ModelChangeRequestCoder.class);

    }

    private void configureRelevantInformationReading() {
        // Two readers, one for work and one for data, go into Set<RelevantInformationReader>.
        Multibinder<RelevantInformationReader> readerBinder = Multibinder.newSetBinder(binder(), RelevantInformationReader.class);
        readerBinder.addBinding().to(WorkRelevantInformationReader.class);
        readerBinder.addBinding().to(DataRelevantInformationReader.class);
    }

    static public class PublicationErrorWriterProvider implements Provider<PublicationErrorWriter> {
        @Inject
        public PublicationErrorWriterProvider(@Indexing EventBus eventBus) {
            this.eventBus = eventBus;
        }

        @Override
        public PublicationErrorWriter get() {
            // Each call builds and registers a new writer, and only the eager singleton binding
            // keeps this to one call per injector. Registering before returning means the writer
            // is subscribed before any caller receives it.
            PublicationErrorWriter writer = new PublicationErrorWriter();
            eventBus.register(writer);
            return writer;
        }

        /**
         * Set once by the injected constructor and then only read in get.
         */
        private final EventBus eventBus;

    }


}
