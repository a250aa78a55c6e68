/*
 * Builds the Guice dependency graph for the data-flow service. The constructor captures objects
 * created elsewhere: persistence, executors, registry, stream API, listener, settings and clock.
 * Most of these are bound as instances, and the remaining service classes are bound to
 * implementations, mostly as singletons. Four string-keyed maps of PulseTask, each with its own
 * qualifier, group the tasks for the leader, auxiliary, service and global pulses. Provider
 * methods build each task's TaskParameters from the same captured objects, create the two
 * qualified PlatformDataFlowMetrics, and create the ReferencingRunFinder inside a PRPC context.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.module;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.lanritec.dsm.dnode.api.dataflow.rest.DataFlowRestService;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.rest.DataFlowRestServiceImpl;
import com.lanritec.dsm.dnode.impl.dataflow.service.CompletionFutureFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunManagerImpl;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServicePulseOperation;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowUpdateHandler;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ReferencingRunFinder;
import com.lanritec.dsm.dnode.impl.dataflow.service.RunConfigUpdateHandler;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.AuxiliaryListener;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.AuxiliaryPulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.AuxiliaryTaskExecutor;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.CombineMetricsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.DataFlowMetricsStreamWrapper;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.DeleteMarkedRunsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.KvsAndRunCleanupTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.PersistMetricsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.RefreshBlacklistedNodesTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse.CheckRunCompletionTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse.GlobalPulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse.SingleCaseMetricsAggregateTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse.SingleCaseMetricsFlushTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.AssignPartitionsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.CheckAssignmentsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.CheckBatchRunHealthTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.CheckNodeAvailabilityTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.DFNodeInfoResolver;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.FinalizeRunsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.InitializeNewRunsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.LeaderPulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.StateTransitionTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.ErrorsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.LogEventPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.MetricsMonitoring;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.PlatformDataFlowMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.ThreadCompletionHandler;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.ActiveMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.ActivityExecutorFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.ExecuteStreamableTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.JmxMetricsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.LeaderAndAuxiliaryElectionTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.PickupBatchTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.PickupStreamableTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.RunFinalizationTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.RunInitializationTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.ServicePulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.StaleDataFlowThreadCheckTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.StopLocalRunsTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.ThreadFinalizationTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.UnreachableMetrics;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Every value given to toInstance below must be non-null, because Guice refuses null instance
 * bindings and injector creation then fails.
 */
public class DataFlowServiceManagerModule extends AbstractModule {

    private final ServiceInstanceSupplier instanceSupplier;
    private final DataFlowRunPersistenceManager persistenceManager;

    /**
     * Only the pulse and auxiliary executors are bound, each under its own qualifier. The two
     * async executors reach tasks solely through TaskParameters.
     */
    private final ListeningExecutorService pulseExecutor;
    private final ExecutorService asyncInitializationTaskExecutor;
    private final ExecutorService asyncFinalizationTaskExecutor;
    private final ScheduledExecutorService auxiliaryTaskExecutor;

    private final ServiceRegistry serviceRegistry;
    private final DataFlowEventListener dataFlowEventListener;
    private final StreamAPI streamAPI;

    /**
     * This is the only Clock binding, so every class that injects Clock gets this object.
     */
    private final Clock clock;

    private final PrpcSettingsProvider settingsProvider;

    /**
     * Delegates to the full constructor with Clock.systemUTC(), so injected clocks report UTC
     * time.
     */
    public DataFlowServiceManagerModule(
            ServiceInstanceSupplier instanceSupplier,
            DataFlowRunPersistenceManager persistenceManager,
            ListeningExecutorService pulseExecutor,
            ExecutorService asyncInitializationTaskExecutor,
            ExecutorService asyncFinalizationTaskExecutor,
            ScheduledExecutorService auxiliaryTaskExecutor,
            ServiceRegistry serviceRegistry,
            StreamAPI streamAPI,
            DataFlowEventListener eventListener,
            PrpcSettingsProvider settingsProvider
    ) {
       this(instanceSupplier, persistenceManager, pulseExecutor, asyncInitializationTaskExecutor, asyncFinalizationTaskExecutor, auxiliaryTaskExecutor, serviceRegistry, streamAPI, eventListener, settingsProvider, Clock.systemUTC());
    }

    /**
     * Only stores references and checks nothing. The caller keeps ownership, and every injection
     * point shares these same objects.
     */
    public DataFlowServiceManagerModule(
            ServiceInstanceSupplier instanceSupplier,
            DataFlowRunPersistenceManager persistenceManager,
            ListeningExecutorService pulseExecutor,
            ExecutorService asyncInitializationTaskExecutor,
            ExecutorService asyncFinalizationTaskExecutor,
            ScheduledExecutorService auxiliaryTaskExecutor,
            ServiceRegistry serviceRegistry,
            StreamAPI streamAPI,
            DataFlowEventListener dataFlowEventListener,
            PrpcSettingsProvider settingsProvider,
            Clock clock
    ) {
        this.instanceSupplier = instanceSupplier;
        this.persistenceManager = persistenceManager;

        this.pulseExecutor = pulseExecutor;
        this.asyncInitializationTaskExecutor = asyncInitializationTaskExecutor;
        this.asyncFinalizationTaskExecutor = asyncFinalizationTaskExecutor;
        this.auxiliaryTaskExecutor = auxiliaryTaskExecutor;

        this.serviceRegistry = serviceRegistry;
        this.dataFlowEventListener = dataFlowEventListener;
        this.settingsProvider = settingsProvider;
        this.streamAPI = streamAPI;
        this.clock = clock;
    }

    @Override
    protected void configure() {
        // Guice generates the ActivityExecutorFactory implementation. Each of its methods that
        // returns ActivityExecutor creates a PlatformActivityExecutor and combines the call's
        // arguments with injected dependencies.
        install(new FactoryModuleBuilder().implement(ActivityExecutorFactory.ActivityExecutor.class, ActivityExecutorFactory.PlatformActivityExecutor.class).build(ActivityExecutorFactory.class));
        // There is no implement() call, so each generated factory constructs the concrete type
        // named as its method's return type.
        install(new FactoryModuleBuilder().build(DataFlowUpdateHandler.DataFlowUpdateHandlerFactory.class));
        install(new FactoryModuleBuilder().build(RunConfigUpdateHandler.RunConfigUpdateHandlerFactory.class));

        bind(ServiceInstanceSupplier.class).toInstance(instanceSupplier);
        bind(DataFlowEventListener.class).toInstance(dataFlowEventListener);
        // Unscoped, so every injection point gets a new DataFlowRunManagerImpl, whereas the REST
        // service is a singleton.
        bind(DataFlowRunManager.class).to(DataFlowRunManagerImpl.class);
        bind(DataFlowRestService.class).to(DataFlowRestServiceImpl.class).in(Singleton.class  );


        bind(DataFlowRunPersistenceManager.class).toInstance(persistenceManager);
        // Each persistence getter is called once, when the module is configured. Later injections
        // receive exactly those objects, and a null result makes injector creation fail.
        bind(RunPersistence.class).toInstance(persistenceManager.getRunPersistence());
        bind(RuntimeDataPersistence.class).toInstance(persistenceManager.getRuntimeDataPersistence());
        bind(PartitionPersistence.class).toInstance(persistenceManager.getPartitionPersistence());
        bind(MetricsPersistence.class).toInstance(persistenceManager.getMetricsPersistence());
        bind(ErrorsPersistence.class).toInstance(persistenceManager.getErrorPersistence());
        bind(LogEventPersistence.class).toInstance(persistenceManager.getLogEventPersistence());

        bind(DFNodeInfoResolver.class).in(Singleton.class);

        bind(ServiceRegistry.class).toInstance(serviceRegistry);
        // The key-value store is captured once here, while provideTaskParameters asks the registry
        // for it again on each call.
        bind(KeyValueStore.class).toInstance(serviceRegistry.getKeyValueStore());
        bind(StreamAPI.class).toInstance(streamAPI);
        bind(DataFlowMetricsStreamWrapper.class).in(Singleton.class);

        bind(CompletionFutureFactory.class).in(Singleton.class);
        bind(ThreadCompletionHandler.class).in(Singleton.class);

        // The factory is shared, but TaskDispatcher itself is unscoped, so each TaskDispatcher
        // injection yields a new PulseTaskDispatcher.
        bind(TaskDispatcherFactory.class).to(TaskDispatcherFactory.PulseTaskDispatcherFactory.class).in(Singleton.class);
        bind(TaskDispatcher.class).to(TaskDispatcher.PulseTaskDispatcher.class);

        bind(PrpcSettingsProvider.class).toInstance(settingsProvider);

        // Classes get this executor only by asking for ListeningExecutorService qualified with
        // PulseExecutor.
        bind(ListeningExecutorService.class).annotatedWith(PulseExecutor.class).toInstance(pulseExecutor);
        bind(DataFlowServicePulseOperation.class).in(Singleton.class);
        bind(SingleCaseMetricsManager.class).in(Singleton.class);

        // Two distinct MetricsMonitoring objects keep active-node and unreachable-node metrics
        // apart. Each one feeds the matching provider method below.
        bind(MetricsMonitoring.class).annotatedWith(ActiveMetrics.class).toInstance(new MetricsMonitoring());
        bind(MetricsMonitoring.class).annotatedWith(UnreachableMetrics.class).toInstance(new MetricsMonitoring());

        bind(Clock.class).toInstance(clock);

        // These calls only register map bindings. Guice resolves all bindings when the injector is
        // built, so their position among the other bindings does not matter.
        leaderTasks();
        auxiliaryTasks();
        serviceTasks();
        globalTasks();

        // Qualified so it cannot be confused with the unqualified pulse or async executors.
        bind(ScheduledExecutorService.class).annotatedWith(AuxiliaryTaskExecutor.class).toInstance(auxiliaryTaskExecutor);
        bind(AuxiliaryListener.class).in(Singleton.class);

        // One instance of each pulse per injector, so all injection points share one pulse object
        // and its state.
        bind(LeaderPulse.class).in(Singleton.class);
        bind(AuxiliaryPulse.class).in(Singleton.class);
        bind(ServicePulse.class).in(Singleton.class);
        bind(GlobalPulse.class).in(Singleton.class);
    }

    private void leaderTasks() {
        // Consumers inject a Map<String, PulseTask> qualified by LeaderTasks. The keys are the
        // names they see, not the class names: CheckBatchRunHealthTask is registered as
        // CheckBatchRunHealth.
        MapBinder<String, PulseTask> leaderTasks = MapBinder.newMapBinder(binder(), String.class, PulseTask.class, LeaderTasks.class);
        leaderTasks.addBinding("AssignPartitionsTask").to(AssignPartitionsTask.class);
        leaderTasks.addBinding("CheckAssignmentsTask").to(CheckAssignmentsTask.class);
        leaderTasks.addBinding("CheckBatchRunHealth").to(CheckBatchRunHealthTask.class);
        leaderTasks.addBinding("CheckNodeAvailabilityTask").to(CheckNodeAvailabilityTask.class);
        leaderTasks.addBinding("FinalizeRunsTask").to(FinalizeRunsTask.class);
        leaderTasks.addBinding("InitializeNewRunsTask").to(InitializeNewRunsTask.class);
        leaderTasks.addBinding("StateTransitionTask").to(StateTransitionTask.class);
    }

    private void auxiliaryTasks() {
        // The class itself is bound as a singleton, and the map entry below links to that binding.
        // As a result, the auxiliary map and any direct injection of PersistMetricsTask share one
        // instance.
        bind(PersistMetricsTask.class).in(Singleton.class);

        // Each map has its own qualifier, so the four maps stay separate and one key string may
        // appear in several of them without a duplicate-key error.
        MapBinder<String, PulseTask> auxiliaryTasks = MapBinder.newMapBinder(binder(), String.class, PulseTask.class, AuxiliaryTasks.class);
        // Within one MapBinder a repeated key fails injector creation, so a new task needs a key
        // not already used in this map.
        auxiliaryTasks.addBinding("KvsAndRunCleanupTask").to(KvsAndRunCleanupTask.class);
        auxiliaryTasks.addBinding("RefreshBlacklistedNodesTask").to(RefreshBlacklistedNodesTask.class);
        auxiliaryTasks.addBinding("DeleteMarkedRunsTask").to(DeleteMarkedRunsTask.class);
        auxiliaryTasks.addBinding("PersistMetricsTask").to(PersistMetricsTask.class).in(Singleton.class);
        auxiliaryTasks.addBinding("CombineMetricsTask").to(CombineMetricsTask.class);
    }

    private void serviceTasks() {
        // Service tasks share the PulseTask type with the other maps and differ only by the
        // ServiceTasks qualifier.
        MapBinder<String, PulseTask> serviceTasks = MapBinder.newMapBinder(binder(), String.class, PulseTask.class, ServiceTasks.class);
        serviceTasks.addBinding("LeaderAndAuxiliaryElectionTask").to(LeaderAndAuxiliaryElectionTask.class);
        serviceTasks.addBinding("RunInitializationTask").to(RunInitializationTask.class);
        serviceTasks.addBinding("PickupStreamableTask").to(PickupStreamableTask.class);
        serviceTasks.addBinding("PickupBatchTask").to(PickupBatchTask.class);
        serviceTasks.addBinding("ExecuteStreamableTask").to(ExecuteStreamableTask.class);
        serviceTasks.addBinding("StopLocalRunsTask").to(StopLocalRunsTask.class);
        serviceTasks.addBinding("RunFinalizationTask").to(RunFinalizationTask.class);
        serviceTasks.addBinding("ThreadFinalizationTask").to(ThreadFinalizationTask.class);
        // Keys here differ from some class names: StaleDataFlowThreadCheckTask and JmxMetricsTask
        // are found under the strings given here.
        serviceTasks.addBinding("StaleDataFlowThreadsCheck").to(StaleDataFlowThreadCheckTask.class);
        serviceTasks.addBinding("JmxMetricsAggregateTask").to(JmxMetricsTask.class);
    }
    private void globalTasks() {
        // The three global tasks are injected together as one map qualified by GlobalTasks.
        MapBinder<String, PulseTask> globalTasks = MapBinder.newMapBinder(binder(), String.class, PulseTask.class, GlobalTasks.class);
        globalTasks.addBinding("SingleCaseMetricsAggregation").to(SingleCaseMetricsAggregateTask.class);
        globalTasks.addBinding("SingleCaseMetricsFlush").to(SingleCaseMetricsFlushTask.class);
        globalTasks.addBinding("CheckRunCompletionTask").to(CheckRunCompletionTask.class);
    }

    /**
     * Active-node metrics are built once per injector from the ActiveMetrics monitoring object,
     * with the unreachable-node flag off.
     */
    @Provides
    @ActiveMetrics
    @Singleton
    PlatformDataFlowMetrics provideActivePlatformMetrics(@ActiveMetrics MetricsMonitoring metricsMonitoring) {
        return PlatformDataFlowMetrics.builder()
                .withMetricsMonitoring(metricsMonitoring)
                .forUnreachableNodes(false)
                .create();
    }

    /**
     * Same construction as the active metrics, but it reads the UnreachableMetrics monitoring
     * object and sets the unreachable-node flag on.
     */
    @Provides
    @UnreachableMetrics
    @Singleton
    PlatformDataFlowMetrics provideUnreachablePlatformMetrics(@UnreachableMetrics MetricsMonitoring metricsMonitoring) {
        return PlatformDataFlowMetrics.builder()
                .withMetricsMonitoring(metricsMonitoring)
                .forUnreachableNodes(true)
                .create();
    }

    /**
     * Unscoped, so every injection builds a fresh TaskParameters and StateUpdater. Within one
     * call, the same injected TaskDispatcher goes into both the StateUpdater and the parameters,
     * while another injection gets a different dispatcher.
     */
    @Provides
    TaskParameters provideTaskParameters(PulseTask.ExecutionTracker executionTracker, TaskDispatcherFactory taskDispatcherFactory, TaskDispatcher taskDispatcher) {
        // The builder starts from the injected execution tracker, and the other parts come from
        // the constructor-captured objects plus the two injected dispatcher types.
        return TaskParameters.builder(executionTracker)
                .stateUpdated(new PulseTask.StateUpdater(
                        serviceRegistry.getKeyValueStore(),
                        persistenceManager.getRuntimeDataPersistence(),
                        dataFlowEventListener,
                        taskDispatcher
                ))
                .asyncInitializationTaskExecutor(asyncInitializationTaskExecutor)
                .asyncFinalizationTaskExecutor(asyncFinalizationTaskExecutor)
                .persistenceManager(persistenceManager)
                .instanceSupplier(instanceSupplier)
                .serviceRegistry(serviceRegistry)
                .taskDispatcherFactory(taskDispatcherFactory)
                .taskDispatcher(taskDispatcher)
                .build();
    }

    /**
     * A singleton: the object returned by executeInPrpcContext is the one every injection point
     * receives.
     */
    @Provides
    @Singleton
    ReferencingRunFinder provideReferencingRunFinder() {
        return ServiceHelper.executeInPrpcContext(new PrpcRunnable<ReferencingRunFinder>() {
            @Override
            public ReferencingRunFinder run(PublicAPI tools) {
                // The finder's constructor gets the PublicAPI that the PRPC context hands to this
                // callback.
                return new ReferencingRunFinder(tools);
            }
        });
    }

}
