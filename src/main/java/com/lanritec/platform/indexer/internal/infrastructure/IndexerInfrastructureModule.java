/*
 * Guice module that binds the indexer's shared services to their implementations, mostly as
 * singletons, and declares the multibinder sets that other modules contribute to. Each static
 * bind* helper returns Multibinder.newSetBinder for one extension type, so any module can call it
 * with its own binder and add elements. Guice merges those contributions from all modules into one
 * injectable Set per type. configure() also supplies a clock qualified with @Indexing and declares
 * the exception and upgrade sets.
 */
package com.lanritec.platform.indexer.internal.infrastructure;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.platform.indexer.engine.facade.queue.UnresolvedRequestHandler;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionConsumer;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionMiddleware;
import com.lanritec.platform.indexer.infrastructure.error.PluggableExceptionHandler;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;
import com.lanritec.platform.indexer.infrastructure.facade.SystemFacade;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.DataAdminProductFacade;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.JobSchedulerFacade;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationManager;
import com.lanritec.platform.indexer.internal.engine.model.DefaultEntityIndexingRegistry;
import com.lanritec.platform.indexer.internal.infrastructure.controller.DefaultIndexingController;
import com.lanritec.platform.indexer.internal.infrastructure.error.PluggableExceptionHandlerImpl;
import com.lanritec.platform.indexer.internal.infrastructure.facade.ClassInfoFacadeImpl;
import com.lanritec.platform.indexer.internal.infrastructure.facade.DataModelFacadeImpl;
import com.lanritec.platform.indexer.internal.infrastructure.facade.SystemFacadeImpl;
import com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade.DataAdminProductFacadeImpl;
import com.lanritec.platform.indexer.internal.infrastructure.facade.upgrade.JobSchedulerFacadeImpl;
import com.lanritec.platform.indexer.internal.infrastructure.upgrade.DefaultSearchUpgradeAPI;
import com.lanritec.platform.indexer.internal.infrastructure.upgrade.InstallationManagerImpl;
import com.lanritec.platform.indexer.internal.infrastructure.upgrade.JobInfrastructureImpl;
import com.lanritec.platform.indexer.internal.infrastructure.upgrade.JobManagerImpl;
import com.lanritec.platform.indexer.internal.infrastructure.upgrade.UpgradeAction;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.upgrade.JobAction;
import com.lanritec.platform.search.upgrade.JobInfrastructure;
import com.lanritec.platform.search.upgrade.JobManager;
import com.lanritec.platform.search.upgrade.UpgradeTask;

import java.time.Clock;

import javax.inject.Singleton;

/**
 * Module which defines IOC rules general for the whole indexer module
 */
public class IndexerInfrastructureModule extends AbstractModule {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The handlers gathered in this set become the Set injected into DefaultIndexingController,
     * which throws at construction if two handlers report the same command type.
     */
    public static Multibinder<ControllerCommandHandler> bindCommandHandlers(Binder binder) {
        return Multibinder.newSetBinder(binder, ControllerCommandHandler.class);
    }

    public static Multibinder<ExceptionConsumer<?>> bindExceptionConsumers(Binder binder) {
        // The anonymous TypeLiteral subclass captures the wildcard generic type, which a Class
        // literal cannot express, so the set is keyed as Set<ExceptionConsumer<?>>.
        return Multibinder.newSetBinder(binder, new TypeLiteral<ExceptionConsumer<?>>() {
        });
    }

    public static Multibinder<ExceptionMiddleware> bindExceptionMiddleware(Binder binder) {
        // The type here is not generic, so this TypeLiteral yields the same binding key as
        // ExceptionMiddleware.class would.
        return Multibinder.newSetBinder(binder, new TypeLiteral<ExceptionMiddleware>() {
        });
    }

    public static Multibinder<UnresolvedRequestHandler> bindUnresolvedRequestHandler(Binder binder) {
        return Multibinder.newSetBinder(binder, UnresolvedRequestHandler.class);
    }

    public static Multibinder<RequestHandler> bindRequestHandler(Binder binder) {
        return Multibinder.newSetBinder(binder, RequestHandler.class);
    }

    public static Multibinder<RequestCoder> bindRequestCoder(Binder binder) {
        return Multibinder.newSetBinder(binder, RequestCoder.class);
    }

    /**
     * Contributions from several modules are merged, and Multibinder by default rejects two
     * bindings that resolve to the same instance.
     */
    public static Multibinder<JobAction> bindJobAction(Binder binder) {
        return Multibinder.newSetBinder(binder, JobAction.class);
    }

    public static Multibinder<UpgradeTask> bindUpgradeTask(Binder binder) {
        return Multibinder.newSetBinder(binder, UpgradeTask.class);
    }

    @Override
    protected void configure() {
        // Singleton scope means one shared controller whose handler map is built and checked for
        // duplicates only once per injector.
        bind(IndexingController.class).to(DefaultIndexingController.class).in(Singleton.class);
        // Qualified with this exact name, so injection points must carry the same @Named value;
        // this line leaves an unqualified EntityIndexingRegistry unbound.
        bind(EntityIndexingRegistry.class).annotatedWith(Names.named("CapabilityActionIndexingRegistry")).to(
                DefaultEntityIndexingRegistry.class).in(Singleton.class);
        bind(PluggableExceptionHandler.class).to(PluggableExceptionHandlerImpl.class).in(Singleton.class);
        bind(ClassInfoFacade.class).to(ClassInfoFacadeImpl.class).in(Singleton.class);
        bind(DataModelFacade.class).to(DataModelFacadeImpl.class).in(Singleton.class);
        bind(SystemFacade.class).to(SystemFacadeImpl.class).in(Singleton.class);

        // Bound as a single instance, so every @Indexing Clock injection gets this clock, which
        // reads the system time in the JVM default time zone; replacing this binding changes time
        // for all of those users at once.
        bind(Clock.class).annotatedWith(Indexing.class).toInstance(Clock.systemDefaultZone());

        bind(JobManager.class).to(JobManagerImpl.class).in(Singleton.class);
        bind(JobInfrastructure.class).to(JobInfrastructureImpl.class).in(Singleton.class);
        bind(SearchUpgradeAPI.class).to(DefaultSearchUpgradeAPI.class).in(Singleton.class);

        bind(InstallationManager.class).to(InstallationManagerImpl.class).in(Singleton.class);

        bind(JobSchedulerFacade.class).to(JobSchedulerFacadeImpl.class).in(Singleton.class);
        bind(DataAdminProductFacade.class).to(DataAdminProductFacadeImpl.class).in(Singleton.class);

        // Exception related services
        bindExceptionConsumers(binder());
        // Like the consumer call above it, this adds no elements and only declares the set, which
        // makes the Set injectable and empty when no other module contributes to it.
        bindExceptionMiddleware(binder());

        // Upgrade related
        bindUpgradeTask(binder());
        // UpgradeAction is the only JobAction added here; other modules can add more through
        // bindJobAction, while the upgrade task set above is only declared.
        bindJobAction(binder()).addBinding().to(UpgradeAction.class);
    }
}
