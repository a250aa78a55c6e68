/*
 * Wires the job scheduling and executor services into Guice, and picks at configure time which
 * ScheduledService implementation to use from ThreadInEtier.get(). Every binding here is
 * singleton-scoped, so within one injector each bound key yields one instance. Consumers that
 * inject the scheduler, job store, cluster utilities or cleanup registries therefore share those
 * objects. Apart from the ScheduledService choice, each binding is a fixed link from an interface
 * to its implementation.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.platform.executor.DistributedMapProvider;
import com.lanritec.platform.executor.Executor;
import com.lanritec.platform.executor.TracerDistributedMap;
import com.lanritec.platform.executor.internal.ExecutorImpl;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerCleanUpRegistry;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerService;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerCleanUpRegistryImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerServiceImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobTraceOpertationsImpl;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.pattern.internal.RecurrencePatternFactoryImpl;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.AppserverAsyncWrapperService;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.EventDispatcher;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.InMemoryJobStore;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.JobStore;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.ScheduledExecutorWrapperService;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.ScheduledService;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.SchedulerServiceImpl;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilitiesImpl;
import com.lanritec.platform.executor.jobscheduler.util.DistributedMapReferenceTimeReader;
import com.lanritec.platform.executor.jobscheduler.util.ReferenceTimeReader;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorCleanUpRegistry;
import com.lanritec.platform.executor.queueprocessor.internal.QueueProcessorCleanUpRegistryImpl;
import com.lanritec.platform.executor.queueprocessor.internal.trace.TracerDistributedMapProvider;

/**
 * Represents module of an executor
 *
 */
public class ExecutorModule extends AbstractModule
{
    private final static String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure()
    {
        // Timer has no interface here; binding the class to itself only adds the singleton scope,
        // so every consumer of Timer shares one object.
        bind(Timer.class).in(Singleton.class);
        // The check runs once, on the thread that builds the injector, so the chosen
        // ScheduledService stays fixed for the injector's life: false selects
        // ScheduledExecutorWrapperService, true selects AppserverAsyncWrapperService.
        if (!ThreadInEtier.get())
        {
            bind(ScheduledService.class).to(ScheduledExecutorWrapperService.class).in(Singleton.class);
        }
        else
        {
            bind(ScheduledService.class).to(AppserverAsyncWrapperService.class).in(Singleton.class);
        }
        bind(Executor.class).to(ExecutorImpl.class).in(Singleton.class);
        bind(JobSchedulerService.class).to(JobSchedulerServiceImpl.class).in(Singleton.class);
        bind(EventDispatcher.class).in(Singleton.class);
        bind(SchedulerService.class).to(SchedulerServiceImpl.class).in(Singleton.class);
        // Both this key and SchedulerService are linked to SchedulerServiceImpl, so runtime
        // details come from the scheduler implementation; the singleton scope on each line applies
        // to its own interface key.
        bind(JobRuntimeDetailsProvider.class).to(SchedulerServiceImpl.class).in(Singleton.class);
        bind(ClusterUtilities.class).to(ClusterUtilitiesImpl.class).in(Singleton.class);
        bind(RecurrencePatternFactory.class).to(RecurrencePatternFactoryImpl.class).in(Singleton.class);
        bind(JobTraceOpertations.class).to(JobTraceOpertationsImpl.class).in(Singleton.class);
        // Jobs are held by InMemoryJobStore; this line alone decides which store backs every
        // JobStore injection.
        bind(JobStore.class).to(InMemoryJobStore.class).in(Singleton.class);
        bind(JobSchedulerCleanUpRegistry.class).to(JobSchedulerCleanUpRegistryImpl.class).in(Singleton.class);
        bind(ReferenceTimeReader.class).to(DistributedMapReferenceTimeReader.class).in(Singleton.class);
        bind(QueueProcessorCleanUpRegistry.class).to(QueueProcessorCleanUpRegistryImpl.class).in(Singleton.class);
        // The binding is qualified by @TracerDistributedMap, so only injection points carrying
        // that annotation receive TracerDistributedMapProvider; a plain, unannotated
        // DistributedMapProvider is not bound by this module.
        bind(DistributedMapProvider.class).annotatedWith(TracerDistributedMap.class).to(TracerDistributedMapProvider.class).in(Singleton.class);
    }
}
