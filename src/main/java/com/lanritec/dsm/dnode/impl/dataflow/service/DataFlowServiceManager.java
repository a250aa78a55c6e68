/*
 * Composite service that wires up the data flow subsystem: executors, the event listener chain,
 * database-backed persistence, and a Guice injector that supplies the run manager, metrics
 * manager, REST service and operations. The constructor's order matters. The persistence manager
 * must exist before the loggers that use its log-event persistence, and the injector must exist
 * before anything is fetched from it. `addChild` gives each instance holder a child injector and
 * registers the resulting instance with the `ServiceInstanceSupplier`, which the injector module
 * shares. The `DataFlowService` methods delegate to the run manager, and `shutdown` stops the
 * executors and notifies the auxiliary listener.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.dsm.dnode.api.dataflow.rest.DataFlowRestService;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfigUpdateException;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunProgressSnapshot;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.NodeProgressSnapshot;
import com.lanritec.dsm.dnode.api.dataflow.service.Response;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmServiceComposite;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.listener.Listener;
import com.lanritec.dsm.dnode.impl.dataflow.listener.StatusAlertListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.PartitionStatusTransitionRawDataMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.AuxiliaryListener;
import com.lanritec.dsm.dnode.impl.dataflow.service.module.DataFlowServiceManagerModule;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionStatusUpdateQueryHelper;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db.DataFlowRunDbPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager;
import com.lanritec.dsm.dnode.impl.dataflow.util.migration.DataFlowRunMigrationTool;
import com.lanritec.dsm.dnode.impl.prpc.PrpcExecutors;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowServiceManager extends DsmServiceComposite implements DataFlowService {
    private static final Logger log = LoggerFactory.getLogger(DataFlowServiceManager.class);

    /**
     * Each of the following collaborators is either built in the constructor or fetched from the
     * injector there, then kept for the manager's lifetime.
     */
    private final SingleCaseMetricsManager singleCaseMetricsManager;
    private final DataFlowRunManager runManager;
    private final ServiceInstanceSupplier serviceInstanceSupplier;
    private final DataFlowRunPersistenceManager persistenceManager;

    /**
     * These executors are created once in the constructor, and all of them except the run-config
     * update executor are handed to the injector module. `shutdown` stops them.
     */
    private final ListeningExecutorService asyncInitializationTaskExecutor;
    private final ListeningExecutorService asyncFinalizationTaskExecutor;
    private final ListeningExecutorService eventExecutor;
    private final ListeningExecutorService dataFlowRunConfigUpdateExecutor;
    private final ListeningExecutorService pulseExecutor;
    private final DataFlowUpdateHandler dataFlowUpdateHandler;

    private final Injector injector;
    private final DataFlowServiceConfig serviceConfig;
    private final DataFlowRestService dataFlowRestService;

    /**
     * A scheduled executor used for auxiliary tasks, separate from the listening executors above.
     * It is shut down only after the auxiliary listener has been told to stop.
     */
    private final ScheduledExecutorService auxiliaryTaskExecutor;

    public DataFlowServiceManager(ClipboardPage configurationPage, boolean root) {
        super(configurationPage, root);

        this.serviceConfig = new DataFlowServiceConfig(configurationPage);
        this.eventExecutor = PrpcExecutors.newSingleThreadExecutor("DataFlow-Event-Executor");
        this.asyncInitializationTaskExecutor = PrpcExecutors.newSingleThreadExecutor("DataFlow-AsyncInitializationTask-Executor");
        this.asyncFinalizationTaskExecutor = PrpcExecutors.newSingleThreadExecutor("DataFlow-AsyncFinalizationTask-Executor");
        this.dataFlowRunConfigUpdateExecutor = PrpcExecutors.newSingleThreadExecutor("DataFlow-Async-RunConfigUpdate-Executor");
        this.auxiliaryTaskExecutor = PrpcExecutors.newSingleThreadScheduledExecutor("DataFlow-Auxiliary-MetricsTask");
        // The pulse pool is created with 4 threads, so the pulses submitted by
        // `DataFlowServicePulseOperation` can run at the same time.
        this.pulseExecutor = PrpcExecutors.newFixedThreadPool("DataFlow-Pulse-Executor", 4);

        // The event listener dispatches events on `eventExecutor`. Every other event producer
        // built below feeds into this one listener.
        DataFlowEventListener eventListener = new DataFlowEventListener(eventExecutor);
        // Turns each partition status change reported by persistence into a
        // `PartitionStatusTransitionRawDataMessage` (run id, originator class, reason, before,
        // after) and hands it to the listener asynchronously. It must be defined before the
        // persistence manager, which takes it as an argument.
        PartitionStatusUpdateQueryHelper.PartitionsChangedListener partitionsChangedListener = (runId, before, after, description) ->
                eventListener.handleEventAsync(new PartitionStatusTransitionRawDataMessage(
                        runId, description.getOriginatorClass(), description.getReason(), before, after));

        // The database persistence manager needs a `PublicAPI`, so it is built inside a PRPC
        // context and returned from the runnable.
        this.persistenceManager = ServiceHelper.executeInPrpcContext(new PrpcRunnable<DataFlowRunPersistenceManager>() {
            @Override
            public DataFlowRunPersistenceManager run(PublicAPI tools) {
                return new DataFlowRunDbPersistenceManager(tools, partitionsChangedListener);
            }
        });

        // The file and database loggers are added as global listeners, while the status-alert and
        // partition-transition listeners are added as ordinary ones. The database logger writes
        // through `persistenceManager`, so this block must follow its creation.
        DataFlowDiagnosticsFileLogger fileLogger = new DataFlowDiagnosticsFileLogger();
        DataFlowDiagnosticsDbLogger dbLogger = new DataFlowDiagnosticsDbLogger(persistenceManager.getLogEventPersistence());
        eventListener.addGlobalListener(fileLogger);
        eventListener.addGlobalListener(dbLogger);
        eventListener.addListener(new StatusAlertListener(persistenceManager));
        eventListener.addListener(new PartitionStatusTransitionListener(eventListener));

        StreamAPI streamAPI = PRModulesProvider.get().getStreamAPI();

        // The supplier is created empty and passed into the module. `addChild` fills it later, so
        // objects built by the injector see instances added after construction.
        this.serviceInstanceSupplier = new ServiceInstanceSupplier();
        this.injector = Guice.createInjector(
                new DataFlowServiceManagerModule(
                        serviceInstanceSupplier,
                        persistenceManager,
                        pulseExecutor,
                        asyncInitializationTaskExecutor,
                        asyncFinalizationTaskExecutor,
                        auxiliaryTaskExecutor,
                        PRModulesProvider.get().getServiceRegistry(),
                        streamAPI,
                        eventListener,
                        ServiceHelper.getSettingsProvider()));

        // These come from the injector, so they use the bindings of `DataFlowServiceManagerModule`
        // built above.
        this.runManager = injector.getInstance(DataFlowRunManager.class);
        this.singleCaseMetricsManager = injector.getInstance(SingleCaseMetricsManager.class);

        this.dataFlowRestService = injector.getInstance(DataFlowRestService.class);

        // Only the root manager exposes the pulse and start operations. A non-root manager leaves
        // `supportedOperations` as the parent class set it.
        if (root) {
            DataFlowServicePulseOperation pulseOperation = injector.getInstance(DataFlowServicePulseOperation.class);
            DataFlowRunMigrationTool migrationTool = injector.getInstance(DataFlowRunMigrationTool.class);
            DataFlowServiceStartOperation startOperation = new DataFlowServiceStartOperation(
                    this,
                    persistenceManager.getRunPersistence(),
                    migrationTool,
                    streamAPI,
                    runManager);
            // The map is keyed by each operation's name. Guava's `ImmutableMap.of` throws
            // `IllegalArgumentException` if the two names are equal.
            this.supportedOperations = ImmutableMap.of(pulseOperation.getName(), pulseOperation,
                    startOperation.getName(), startOperation);
        }

        // The run-config update handler gets its own executor, and the data flow update handler
        // wraps it. `shutdown` shuts down that executor and cleans up the wrapping handler.
        RunConfigUpdateHandler.RunConfigUpdateHandlerFactory runConfigUpdateHandlerFactory = injector.getInstance(RunConfigUpdateHandler.RunConfigUpdateHandlerFactory.class);
        RunConfigUpdateHandler runConfigUpdateHandler = runConfigUpdateHandlerFactory.create(dataFlowRunConfigUpdateExecutor);
        DataFlowUpdateHandler.DataFlowUpdateHandlerFactory dataFlowUpdateHandlerFactory = injector.getInstance(DataFlowUpdateHandler.DataFlowUpdateHandlerFactory.class);
        dataFlowUpdateHandler = dataFlowUpdateHandlerFactory.create(runConfigUpdateHandler);

        // Registers a stale-thread health check with the health monitor service each time a
        // manager is constructed.
        registerThreadHealthCheck();
    }

    private void registerThreadHealthCheck() {
        ServiceHelper.getHealthMonitorService().registerHealthCheck(new StaleThreadHealthCheck());
    }

    @Override
    protected void addChild(DsmService service) {
        // The parent registration happens first. Only data flow instance holders then get the
        // extra wiring.
        super.addChild(service);
        if (service instanceof DataFlowServiceInstanceImpl.DataFlowInstanceHolder) {
            DataFlowServiceInstanceImpl.DataFlowInstanceHolder instanceHolder = (DataFlowServiceInstanceImpl.DataFlowInstanceHolder) service;
            // The child injector layers the holder's own module over the manager's bindings, so
            // each instance gets its own instance-scoped objects while sharing the parent's.
            Injector instanceInjector = injector.createChildInjector(instanceHolder.getModule());
            DataFlowServiceInstanceImpl instance = instanceInjector.getInstance(DataFlowServiceInstanceImpl.class);

            GetMonitoringOperation runObserver = instanceInjector.getInstance(DataFlowRunObserver.class);
            StartOperation startOperation = new DataFlowServiceInstanceStartOperation(instanceHolder, this);
            // The stop operation receives the holder, so its local-run filter compares each run's
            // page against the holder's instance name.
            StopOperation stopOperation = new DataFlowServiceInstanceStopOperation(instanceHolder);

            DataFlowServicePulseOperation pulseOperation = injector.getInstance(DataFlowServicePulseOperation.class);
            instanceHolder.setInstance(instance, pulseOperation, runManager, runObserver, startOperation, stopOperation);

            // The instance is added to the shared supplier last, after the holder has been fully
            // populated by `setInstance`.
            serviceInstanceSupplier.addInstance(instance);
        }
    }

    @Override
    protected void shutdown() {
        log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Data flow service manager shutdown initiated.");

        // These calls ask the executors to shut down but do not wait here for running tasks to
        // finish.
        pulseExecutor.shutdown();
        eventExecutor.shutdown();
        asyncInitializationTaskExecutor.shutdown();
        asyncFinalizationTaskExecutor.shutdown();

        // This local variable shadows the field of the same name, which is why the next line's
        // `shutdown` goes through `this`. The listener is notified before the executor stops.
        AuxiliaryListener auxiliaryTaskExecutor = injector.getInstance(AuxiliaryListener.class);
        auxiliaryTaskExecutor.onAuxiliaryStopped();

        this.auxiliaryTaskExecutor.shutdown();

        dataFlowRunConfigUpdateExecutor.shutdown();
        // Cleaning up the update handler comes after its executor has been shut down.
        dataFlowUpdateHandler.cleanUp();

        log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Data flow service manager shutdown completed.");
    }

    public DataFlowRestService getDataFlowRestService() {
        return dataFlowRestService;
    }

    public DataFlowRunManager getDataFlowRunManager() {
        return runManager;
    }

    /**
     * The manager itself implements `DataFlowService`, so it returns itself.
     */
    public DataFlowService getDataFlowService() {
        return this;
    }

    public SingleCaseMetricsManager getSingleCaseMetricsManager() {
        return singleCaseMetricsManager;
    }

    public DataFlowRunPersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    public ServiceInstanceSupplier getServiceInstanceSupplier() {
        return serviceInstanceSupplier;
    }

    @Override
    public DataFlowServiceConfig getConfiguration() {
        return serviceConfig;
    }

    @Override
    public DataFlowRun start(PublicAPI tools, DataFlowRunConfig runConfiguration) {
        return runManager.start(tools, runConfiguration);
    }

    @Override
    public DataFlowRun startById(PublicAPI tools, String runId) {
        return runManager.startById(tools, runId);
    }

    @Override
    public Response restart(PublicAPI tools, String runId) {
        return runManager.restart(tools, runId);
    }

    @Override
    public Response stop(PublicAPI tools, String runId) {
        return runManager.stop(tools, runId);
    }

    @Override
    public Response reprocessFailedPartitions(PublicAPI tools, String runId) {
        return runManager.reprocessFailedPartitions(tools, runId);
    }

    @Override
    public ListenableFuture<RunState> getCompletionFuture(PublicAPI tools, String runId) {
       return runManager.getCompletionFuture(tools, runId);
    }

    @Override
    public boolean delete(PublicAPI tools, String runId) {
        return runManager.delete(tools, runId);
    }

    @Override
    public Response updateRunConfiguration(PublicAPI tools, DataFlowRunConfig runConfig) throws DataFlowRunConfigUpdateException {
        return runManager.updateRunConfiguration(tools, runConfig);
    }

    @Override
    public Optional<DataFlowRun> getRunById(PublicAPI tools, String runId) {
        return runManager.getRunById(tools, runId);
    }

    @Override
    public List<DataFlowRun> getByType(PublicAPI tools, DataFlowRun.DataFlowRunType runType) {
        // Streams the run ids of the given type, maps each id through `getById`, and blocks in
        // `await` until the list is collected.
        return getRunsByType(tools, runType)
            .transform((t, runId) -> getById(runId))
            .await(tools);
    }

    @Override
    public DataObservable<String> getRunsByType(PublicAPI tools, DataFlowRun.DataFlowRunType runType) {
        return runManager.getRunsByType(tools, runType);
    }

    @Override
    public Optional<DataFlowRunProgressSnapshot> getProgressSnapshotFor(PublicAPI tools, String runId) {
        return runManager.getProgressSnapshotFor(tools, runId);
    }

    @Override
    public Optional<NodeProgressSnapshot> getNodeProgressSnapshotFor(PublicAPI tools, String runId, String node) {
        return runManager.getNodeProgressSnapshotFor(tools, runId, node);
    }

    @Override
    public void addListener(Listener listener) {
    }

    @Override
    public void removeListeners(Listener... listeners) {
    }

    /**
     * The manager answers for its own name first. Otherwise it returns the first child instance
     * holder whose name matches, or an absent value if none does.
     */
    @Override
    public com.google.common.base.Optional<DataFlowService> getService(String instanceName) {
        if (getInstanceName().equals(instanceName)) {
            return com.google.common.base.Optional.of(this);
        }

        Optional<DataFlowService> service = getChildrenServices().stream()
            .filter(DataFlowServiceInstanceImpl.DataFlowInstanceHolder.class::isInstance)
            .map(DataFlowServiceInstanceImpl.DataFlowInstanceHolder.class::cast)
            .filter(i -> i.getInstanceName().equals(instanceName))
            .map(DataFlowService.class::cast)
            .findFirst();

        // Converts the `java.util` result into the Guava `Optional` this interface declares, using
        // `fromNullable` for the empty case.
        return com.google.common.base.Optional.fromNullable(service.orElse(null));
    }
}
