/*
 * Sets up remote execution. A module-specific configuration is built from the platform
 * Configuration when the module is constructed, and it is bound as a fixed instance. Every other
 * component is bound as a singleton: the executor service, legacy adapter, broker, request and
 * response handling, acknowledgement queue and retry control, and response message factory. The
 * Configuration must therefore exist before the injector is created, and within one injector all
 * components share one configuration object and one instance of each service.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.remoteexecution.RemoteExecutionAdapters.PRLegacyRemoteExecutor;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.remoteexecution.RemoteJobExecutorService;
import com.lanritec.platform.remoteexecution.internal.AcknowledgeQueue;
import com.lanritec.platform.remoteexecution.internal.ExecutionManager;
import com.lanritec.platform.remoteexecution.internal.HazelcastResponseMessageFactory;
import com.lanritec.platform.remoteexecution.internal.IRemoteExecutionBroker;
import com.lanritec.platform.remoteexecution.internal.MessagingBroker;
import com.lanritec.platform.remoteexecution.internal.RemoteExecutionAdapters.PRLegacyRemoteExecutionAdapter;
import com.lanritec.platform.remoteexecution.internal.RequestHandler;
import com.lanritec.platform.remoteexecution.internal.RequestHandlerImpl;
import com.lanritec.platform.remoteexecution.internal.RequestManager;
import com.lanritec.platform.remoteexecution.internal.RequestMessageProcessingService;
import com.lanritec.platform.remoteexecution.internal.RequestMessageProcessor;
import com.lanritec.platform.remoteexecution.internal.ResponseHandler;
import com.lanritec.platform.remoteexecution.internal.ResponseHandlerImpl;
import com.lanritec.platform.remoteexecution.internal.ResponseMessageFactory;
import com.lanritec.platform.remoteexecution.internal.ResponseQueueCache;
import com.lanritec.platform.remoteexecution.internal.management.AcknowledgeRetryController;
import com.lanritec.platform.remoteexecution.internal.management.AcknowledgeSwitch;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;

public class RemoteExecutionModule extends AbstractModule {
    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Built once in the constructor and handed to Guice unchanged, so every injection of
     * REConfiguration gets this object.
     */
    private final REConfiguration configuration;

    public RemoteExecutionModule(Configuration config) {
        // The wrapping happens here rather than in configure(), so a failure in REConfiguration's
        // constructor surfaces when the module is created, before any injector is built.
        this.configuration = new REConfiguration(config);
    }

    @Override
    protected void configure() {
        // Guice injects members into a toInstance object when the injector is created but never
        // constructs another one.
        bind(REConfiguration.class).toInstance(configuration);
        bind(RemoteJobExecutorService.class).in(Singleton.class);
        bind(RemoteExecutor.class).to(RemoteJobExecutorService.class);
        bind(PRLegacyRemoteExecutor.class).to(PRLegacyRemoteExecutionAdapter.class).in(Singleton.class);
        bind(RequestMessageProcessor.class).to(RequestMessageProcessingService.class).in(Scopes.SINGLETON);
        bind(IRemoteExecutionBroker.class).to(MessagingBroker.class).in(Scopes.SINGLETON);
        bind(RequestManager.class).in(Scopes.SINGLETON);
        bind(AcknowledgeRetryController.class).in(Scopes.SINGLETON);
        bind(ExecutionManager.class).in(Scopes.SINGLETON);
        bind(AcknowledgeSwitch.class).in(Scopes.SINGLETON);
        bind(AcknowledgeQueue.class).in(Scopes.SINGLETON);
        bind(RequestHandler.class).to(RequestHandlerImpl.class).in(Scopes.SINGLETON);
        bind(ResponseHandler.class).to(ResponseHandlerImpl.class).in(Scopes.SINGLETON);
        bind(ResponseMessageFactory.class).to(HazelcastResponseMessageFactory.class).in(Scopes.SINGLETON);
        bind(ResponseQueueCache.class).in(Scopes.SINGLETON);
        bind(RequestMessageProcessingService.class).in(Scopes.SINGLETON);
    }

}
