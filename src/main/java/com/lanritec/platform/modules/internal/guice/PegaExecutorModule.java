/*
 * Registers the executor's job scheduler, queue processor and system runtime context services with
 * Guice, mapping each interface to its implementation and choosing which ones are shared per
 * injector. Most bindings are plain class links. The data-flow parts of the queue processor,
 * however, are loaded by class name through reflection while configure() runs, so a missing class
 * stops the whole module. Two pulse listeners share the PulseListener type and are told apart only
 * by the JobScheduling and QueueProcessing binding annotations. Several implementation classes are
 * also bound to themselves as singletons, so every interface linked to them receives the same
 * object.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.executor.JobScheduling;
import com.lanritec.platform.executor.PegaExecutor;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.QueueProcessing;
import com.lanritec.platform.executor.internal.PegaExecutorImpl;
import com.lanritec.platform.executor.internal.config.ModeConfig;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerManager;
import com.lanritec.platform.executor.jobscheduler.internal.JobInformationProviderImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerAlertLogger;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerAlertLoggerImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerAlertServiceImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerDependencies;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerDependenciesImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerLifeCycleManagerImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerManagerImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerOperationServiceImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerOverrideInstanceService;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerOverrideInstanceServiceImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobTraceOpertationsImpl;
import com.lanritec.platform.executor.jobscheduler.internal.RegisteredJobs;
import com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityService;
import com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityServiceImpl;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.EventProcessor;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.JobSchedulerPulseEventProcessor;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.JobSchedulerPulseListener;
import com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.util.ReferenceTimeProvider;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataflowManagement;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDelayedMessageService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessagesManagerFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRestartFailedRunsUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorThroughputUtils;
import com.lanritec.platform.executor.queueprocessor.internal.CircuitBreaker;
import com.lanritec.platform.executor.queueprocessor.internal.DelayedQueueItemStore;
import com.lanritec.platform.executor.queueprocessor.internal.DelayedQueueProcessorOperations;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorAlertServiceImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorDelayedMessageServiceImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorManagementOperationsImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorManagerImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorMessagesManagerFactoryImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorPulseListener;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorRegistrarImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorRegistrarInternal;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorRestartFailedRunsUtilsImpl;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorThroughputUtilsImpl;
import com.lanritec.platform.executor.queueprocessor.internal.config.QueueProcessorConfigManager;
import com.lanritec.platform.executor.queueprocessor.internal.message.QueueProcessorMessageFactoryImpl;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.IQueueProcessorTraceManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.QueueProcessorTraceManager;
import com.lanritec.platform.executor.queueprocessor.internal.trace.TraceRequestRegistrar;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManager;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManagerImpl;

import java.lang.reflect.InvocationTargetException;

public class PegaExecutorModule extends AbstractModule {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final LogHelper oLog = new LogHelper(ExecutorModule.class);

    protected void configure() {
        // No scope is given for these first bindings, so Guice builds a new instance for each
        // injection unless the implementation class declares its own scope annotation.
        bind(PegaExecutor.class).to(PegaExecutorImpl.class);
        bind(EventProcessor.class).to(JobSchedulerPulseEventProcessor.class);
        // Consumers must request this listener with the JobScheduling annotation; a plain
        // PulseListener injection has no binding in this module.
        bind(PulseListener.class).annotatedWith(JobScheduling.class).to(JobSchedulerPulseListener.class);
        bind(JobSchedulerDependencies.class).to(JobSchedulerDependenciesImpl.class);
        // RegisteredJobs is bound to itself as a singleton, so every scheduler service that
        // injects it gets the same instance.
        bind(RegisteredJobs.class).in(Singleton.class);
        bind(JobSchedulerLifeCycleManager.class).to(JobSchedulerLifeCycleManagerImpl.class).in(Singleton.class);
        bind(JobSchedulerOperationService.class).to(JobSchedulerOperationServiceImpl.class);
        bind(JobSchedulerOverrideInstanceService.class).to(JobSchedulerOverrideInstanceServiceImpl.class);
        bind(JobSchedulerAlertLogger.class).to(JobSchedulerAlertLoggerImpl.class);
        bind(RegisteredJobs.class).in(Singleton.class);
        bind(JobInformationProvider.class).to(JobInformationProviderImpl.class).in(Singleton.class);
        bind(JobSchedulerManager.class).to(JobSchedulerManagerImpl.class).in(Singleton.class);
        bind(JobTraceOpertations.class).to(JobTraceOpertationsImpl.class).in(Singleton.class);
        // Binding the implementation class itself as a singleton is what makes the
        // QueueProcessorRegistrar and QueueProcessorRegistrarInternal keys below resolve to one
        // shared object. In Guice, a scope on an interface binding applies only to that key, so
        // without this line each interface could get its own instance.
        bind(QueueProcessorRegistrarImpl.class).in(Singleton.class);
        bind(CircuitBreaker.class).in(Singleton.class);
        bind(QueueProcessorRegistrar.class).to(QueueProcessorRegistrarImpl.class).in(Singleton.class);
        bind(QueueProcessorRegistrarInternal.class).to(QueueProcessorRegistrarImpl.class).in(Singleton.class);
        // This is the second PulseListener binding, distinguished from the job scheduling listener
        // only by its annotation.
        bind(PulseListener.class).annotatedWith(QueueProcessing.class).to(QueueProcessorPulseListener.class).in(Singleton.class);
        bind(QueueProcessorManager.class).to(QueueProcessorManagerImpl.class).in(Singleton.class);
        bind(QueueProcessorMessageFactory.class).to(QueueProcessorMessageFactoryImpl.class).in(Singleton.class);
        bind(QueueProcessorMessagesManagerFactory.class).to(QueueProcessorMessagesManagerFactoryImpl.class).in(Singleton.class);
        bind(QueueProcessorAlertService.class).to(QueueProcessorAlertServiceImpl.class).in(Singleton.class);
        bind(JobSchedulerAlertService.class).to(JobSchedulerAlertServiceImpl.class).in(Singleton.class);
        bind(QueueProcessorConfigManager.class).in(Singleton.class);
        bind(AsyncRequestorUtils.class).in(Singleton.class);
        bind(TraceRequestRegistrar.class).in(Singleton.class);
        // Same pattern as the registrar: the class-level singleton here backs the
        // IQueueProcessorTraceManager key on the next line.
        bind(QueueProcessorTraceManager.class).in(Singleton.class);
        bind(IQueueProcessorTraceManager.class).to(QueueProcessorTraceManager.class).in(Singleton.class);
        bind(QueueProcessorManagementOperations.class).to(QueueProcessorManagementOperationsImpl.class).in(Singleton.class);
        bind(QueueProcessorThroughputUtils.class).to(QueueProcessorThroughputUtilsImpl.class).in(Singleton.class);
        // Guice does not depend on the order of bindings within configure(), so this self-binding
        // still governs the interface link above it.
        bind(QueueProcessorThroughputUtilsImpl.class).in(Singleton.class);
        bind(QueueProcessorRestartFailedRunsUtils.class).to(QueueProcessorRestartFailedRunsUtilsImpl.class).in(Singleton.class);
        bind(QueueProcessorRestartFailedRunsUtilsImpl.class).in(Singleton.class);
        // The next two keys are linked without a scope of their own. A linked binding delegates to
        // its target's binding, so both SystemRuntimeContextManager and ReferenceTimeProvider
        // obtain this one singleton.
        bind(SystemRuntimeContextManagerImpl.class).in(Singleton.class);
        bind(SystemRuntimeContextManager.class).to(SystemRuntimeContextManagerImpl.class);
        bind(ReferenceTimeProvider.class).to(SystemRuntimeContextManagerImpl.class);

        // These implementations are loaded by name while configure() runs, so the module compiles
        // without them but fails when an injector is created if they are not on the class path.
        try {
            // The raw Class cast is needed because Class.forName returns Class<?>, which the typed
            // to() method would not accept for this interface.
            bind(QueueProcessorDataFlowStarter.class).to((Class) Class.forName("com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorDataFlowStarterImpl")).in(Singleton.class);
            bind(QueueProcessorDataflowManagement.class).to((Class) Class.forName("com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorDataFlowStarterImpl")).in(Singleton.class);
            // getInstance is looked up as a public no-argument method and invoked with a null
            // target, which works only for a static method. The returned object is bound as an
            // instance, so Guice never constructs this type itself. A returned object of the wrong
            // type raises ClassCastException, which is not among the caught types and propagates
            // unwrapped.
            bind(QueueProcessorDataSetOperations.class).toInstance((QueueProcessorDataSetOperations) Class.forName("com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorDataSetOperationsImpl").getMethod("getInstance").invoke((Object) null));
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // Any of the caught reflective failures is wrapped in a runtime exception, which
            // aborts configure() and with it the creation of the whole injector.
            throw new PRRuntimeException("Failed to bind : ", e);
        }

        // DelayedQueueItemStore and DelayedQueueProcessorOperations are concrete classes bound to
        // themselves, so each is created once per injector through its injectable constructor.
        bind(DelayedQueueItemStore.class).in(Singleton.class);
        bind(QueueProcessorDelayedMessageService.class).to(QueueProcessorDelayedMessageServiceImpl.class).in(Singleton.class);
        bind(DelayedQueueProcessorOperations.class).in(Singleton.class);
        // Unscoped: each injection of QPMetricsManager receives a fresh instance unless the class
        // declares a scope annotation.
        bind(QPMetricsManager.class);
        bind(ModeConfig.class).in(Singleton.class);
        bind(RegistrationEligibilityService.class).to(RegistrationEligibilityServiceImpl.class).in(Singleton.class);
    }
}
