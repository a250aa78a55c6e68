/*
 * Runs the ADM decision service on a node. The constructor fills the inherited operations map with
 * the start, stop, decommission, monitoring and pulse operations and registers itself as a
 * configuration listener. Shared collaborators (data mart, client, migration factory) are created
 * lazily under one lock, and that lock also guards configuration updates and stopping. Fields such
 * as the worker, stores, logs, pulse executor and archive service are assigned from outside
 * through the static accessors, and cleanUp later shuts the worker and all four executors down.
 * The pulse schedules commit-log compaction only on the functional node with the lowest ID, and
 * MemoryUsageMonitor raises an alert at 90% of a memory threshold.
 */
package com.lanritec.decision.adm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.lanritec.decision.adm.StateManager;
import com.lanritec.decision.adm.client.Client;
import com.lanritec.decision.adm.client.ClientFactory;
import com.lanritec.decision.adm.client.FactoryKey;
import com.lanritec.decision.adm.client.sizing.MemoryMeasurable;
import com.lanritec.decision.adm.common.AggregateException;
import com.lanritec.decision.adm.configuration.AdmConfigurationCache;
import com.lanritec.decision.adm.configuration.AdmPrpcSettingsProvider;
import com.lanritec.decision.adm.configuration.AdmServiceConfiguration;
import com.lanritec.decision.adm.configuration.AdmSettingsProvider;
import com.lanritec.decision.adm.datamart.DataMart;
import com.lanritec.decision.adm.datamart.DataMartFactory;
import com.lanritec.decision.adm.events.ADMCommitLog;
import com.lanritec.decision.adm.events.FactoryUpdateLog;
import com.lanritec.decision.adm.messages.AdmMessageObserver;
import com.lanritec.decision.adm.messages.AdmServiceMessage;
import com.lanritec.decision.adm.messages.AdmServiceMessageRegistry;
import com.lanritec.decision.adm.messages.ServiceMessenger;
import com.lanritec.decision.adm.persistence.ConfigurationStore;
import com.lanritec.decision.adm.persistence.ModelRuleStore;
import com.lanritec.decision.adm.persistence.prpc.PrpcModelRuleStore;
import com.lanritec.decision.adm.server.consumer.adm.archive.ArchiveService;
import com.lanritec.decision.adm.service.api.migration.MigrationClient;
import com.lanritec.decision.adm.service.impl.migration.AdmMigrationFactory;
import com.lanritec.decision.adm.util.ExecutorsTerminator;
import com.lanritec.decision.adm.util.LoggingThreadPoolExecutor;
import com.lanritec.decision.adm.util.OurExecutors;
import com.lanritec.decision.adm.util.ScaleUtil;
import com.lanritec.decision.adm.worker.Worker;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.prpc.service.operation.DecommissionOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.prpc.PrpcThreadFactory;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ADM service.
 */
@SuppressWarnings("PMD.CouplingBetweenObjects")
public class ADMService extends AbstractDsmService implements AbstractDsmService.ConfigurationChangedListener {
    private static final String MY_SERVICE_NAME = "ADM";
    private static final Logger log = LoggerFactory.getLogger(ADMService.class);

    private static final int RESPONSE_LOGGER_MAX_QUEUE_SIZE = 1000;
    /**
     * Leaves one processor free and doubles the rest, but never goes below two threads: 8
     * processors give (8-1)*2 = 14 threads, while 1 or 2 processors give max(0, 2) or max(2, 2),
     * both 2.
     */
    private static final int RESPONSE_LOGGER_NUMBER_OF_THREADS = Math.max((Runtime.getRuntime().availableProcessors() - 1) * 2, 2);
    private static final String RESPONSE_LOGGER_THREAD_NAME = "ADM_ResponseLogger_";
    private static final String ADM_ACCESS_GROUP = "PegaDM:Administrators";
    private static final String PERSISTENCY_THREAD_PREFIX = "adm-persist";

    private static final String PULSE_EXECUTOR_THREAD_NAME_PREFIX = "ADM_Pulse_Executor";

    private static final String ASYNC_THREAD_NAME = "adm-light-async";
    private static final int ASYNC_QUEUE_MAX_SIZE = 10000;
    /**
     * Holds the current service configuration; configurationChanged replaces it under the lock,
     * and the pulse reads its update interval.
     */
    private final DefaultAdmConfigurationCache configurationCache;
    /**
     * Single monitor shared by lazy creation of the data mart, client and migration factory, by
     * configuration updates and by the stop operation, so a stop cannot run while one of these is
     * being set up.
     */
    private final Object lock = new Object();
    private final AdmSettingsProvider admSettingsProvider;
    private final MemoryUsageMonitor memoryUsageMonitor;
    private final ModelRuleStore modelRuleStore;

    /**
     * Built from the thread-count and queue-size constants above; other classes reach it through
     * the static accessor further down.
     */
    private final ListeningExecutorService responseLoggerExecutor = OurExecutors.newBlockingFixedThreadPoolExecutor(
            RESPONSE_LOGGER_THREAD_NAME, RESPONSE_LOGGER_NUMBER_OF_THREADS, RESPONSE_LOGGER_MAX_QUEUE_SIZE);
    /**
     * Single thread for persistence work, created by a thread factory that is given the access
     * group and the thread name prefix.
     */
    private final ListeningExecutorService persistenceExecutor = OurExecutors.newSingleThreadExecutor(
            new PrpcThreadFactory(null, ADM_ACCESS_GROUP, PERSISTENCY_THREAD_PREFIX));

    /**
     * Zero core threads, at most 10 threads, a one-minute keep-alive and a queue bounded at 10000
     * tasks; every thread it creates gets the same name.
     */
    private final ExecutorService cachedAsyncExecutor = new LoggingThreadPoolExecutor(0, 10, 1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(ASYNC_QUEUE_MAX_SIZE), r -> new Thread(r, ASYNC_THREAD_NAME));

    /**
     * Set only through its static setter; cleanUp logs "SERVICE" for LOCAL and "CLIENT" for
     * anything else, including null.
     */
    private volatile ServiceMode currentServiceMode;
    private DataMart dataMart;
    private volatile Client client;
    private ADMCommitLog admCommitLog;
    private FactoryUpdateLog updateLog;

    private StateManager stateManager;
    private InvalidModelsIdentifier invalidModelsIdentifier;

    private ConfigurationStore configStore;
    private volatile Worker localWorker;
    private volatile ServiceMessenger serviceMessenger;
    private volatile AdmServiceMessageRegistry serviceMessageRegistry;
    private volatile AdmMigrationFactory migrationFactory;
    private ArchiveService archiveService;
    /**
     * Assigned from outside through its static setter; until then it stays null, and both the
     * pulse and the stop operation rely on it being set.
     */
    private ListeningExecutorService pulseExecutor;

    /**
     * Ranks this node among the functional server nodes by sorting their IDs as strings and taking
     * this node's position. For example, nodes "b", "a", "c" with this node "a" sort to a, b, c
     * and give 0. A node that is not among the functional nodes gives -1, so it can never become
     * the compaction leader.
     */
    private static int getCurrentNodeOrder(ServiceDeployment deployment) {
        ImmutableSet<MemberInfo> functionalServerNodes = deployment.getFunctionalServerNodes();

        List<String> nodeIds = new ArrayList<> (functionalServerNodes.size());

        for (MemberInfo functionalServerNode : functionalServerNodes) {
            nodeIds.add(functionalServerNode.getPrpcId());
        }

        Collections.sort(nodeIds);

        return nodeIds.indexOf(deployment.getThisNode().getPrpcId());
    }

    public static int getDefaultNumberOfModelUpdateThreads() {
        return AdmServiceConfiguration.getDefaultNumberOfModelUpdateThreads();
    }

    /**
     * Returns the instance of the ADMService decision service.
     */
    public static ADMService getInstance() {
        return (ADMService) ServiceManager.getInstance().getService(MY_SERVICE_NAME);
    }

    /**
     * Takes only the framework's configuration page; most other collaborators stay null until the
     * start closure assigns them through the static setters.
     */
    public ADMService(ClipboardPage configurationPage) {
        super(configurationPage);

        this.admSettingsProvider = AdmPrpcSettingsProvider.getInstance();
        this.memoryUsageMonitor = new MemoryUsageMonitor(new AlertLogger());
        this.modelRuleStore = new PrpcModelRuleStore();

        this.client = null;
        this.migrationFactory = null;
        this.dataMart = null;
        this.configurationCache = new DefaultAdmConfigurationCache();

        // Must run before the service is used, because the operations map is what the framework
        // looks operations up in by name.
        initializeOperations();
        initializeListeners();
    }

    /**
     * Registers one operation per name. Decommission and Monitoring get a null member, which they
     * treat as "this node"; node-bound copies come from newUnreachableInstance.
     */
    private void initializeOperations() {
        ImmutableMap.Builder<String, ServiceOperation<?>> builder = ImmutableMap.builder();
        builder.put("Start", new StartADMServiceOperation(this));
        builder.put("Stop", new StopADMServiceOperation(this));
        builder.put("Decommission", new DecommissionADMServiceOperation(this, null));
        builder.put("Monitoring", new GetMonitoringADMServiceOperation(this, null));
        builder.put("Pulse", new ADMServicePulseOperation());
        supportedOperations = builder.build();
    }

    private void initializeListeners() {
        addConfigurationChangedListener(this);
    }

    /**
     * Swaps in the mapped configuration while holding the lock, then invalidates the cached
     * configuration data page outside the lock, so page readers rebuild it from the new settings.
     */
    @Override
    public void configurationChanged(ClipboardPage oldConfiguration, ClipboardPage newConfiguration) {
        synchronized (lock) {
            configurationCache.updateAdmConfiguration(ConfigurationMapper.fromPage(newConfiguration));
        }
        invalidateConfigDataPage();
    }

    @Override
    public Optional<String> getNodeClassificationType() {
        return Optional.of(getServiceName());
    }

    /**
     * The invalidation needs a platform context, so it runs as a PrpcRunnable through
     * executeInPrpcContext rather than directly.
     */
    private void invalidateConfigDataPage() {
        executeInPrpcContext(new PrpcRunnable<Void>() {

            @Override
            public Void run(PublicAPI tools) {
                DsmConfigDataPage.invalidatePage(tools);
                return null;
            }
        });
    }

    /**
     * Only AdmServiceMessage instances reach observers, by way of the registry, which must already
     * have been assigned through its static setter. Anything else is dropped, and is logged only
     * at debug level.
     */
    @Override
    protected void handleMessage(Serializable message) {
        if (message instanceof AdmServiceMessage) {
            this.serviceMessageRegistry.notifyDependents((AdmServiceMessage) message);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("A message is received and will be ignored:" + message);
            }
        }
    }

    /**
     * Order matters: the framework cleanup runs first, then the local worker is shut down, and
     * only then the executors it may still be feeding. An interrupt during executor shutdown
     * restores the thread's interrupt flag and is logged, and the final info line is logged either
     * way.
     */
    @Override
    protected void cleanUp() {
        log.debug("Start ADM [{}] mode cleanup", (currentServiceMode == ServiceMode.LOCAL ? "SERVICE" : "CLIENT"));
        super.cleanUp();
        shutdownResources();
        try {
            if (log.isDebugEnabled()) {
                String ln = System.getProperty("line.separator");
                log.debug(
                        "ADM service clean up: trying to shut down executors:{}{} executor: [{}]{}{} executor: [{}]{}{} executor: [{}]{}{} executor: [{}]",
                        ln,
                        PULSE_EXECUTOR_THREAD_NAME_PREFIX,
                        pulseExecutor,
                        ln,
                        RESPONSE_LOGGER_THREAD_NAME,
                        responseLoggerExecutor,
                        ln,
                        PERSISTENCY_THREAD_PREFIX,
                        persistenceExecutor,
                        ln,
                        ASYNC_THREAD_NAME,
                        cachedAsyncExecutor);
            }
            // Shuts the pulse, response-logger, persistence and async executors down together;
            // pulseExecutor is included even though it may still be null if the service never
            // started.
            ExecutorsTerminator.targeting(this.pulseExecutor,
                    this.responseLoggerExecutor,
                    this.persistenceExecutor,
                    this.cachedAsyncExecutor).shutdownAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Cannot clean up ADM service. Exception shutting down executors.", e);
        }
        log.info("ADM service clean up is finished.");
    }

    /**
     * Synchronised on the service object rather than on the lock. It catches Throwable as well as
     * interrupts, so a failing worker shutdown is logged and does not stop the caller from going
     * on to the executor shutdown.
     */
    private synchronized void shutdownResources() {
        if (this.localWorker != null) {
            try {
                log.debug("ADM service clean up: trying to shut down local worker");
                this.localWorker.shutdown();
                if (log.isDebugEnabled()) {
                    log.debug("ADM service clean up: local worker is shut down");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("Cannot clean up ADM service. Exception shutting down local worker.", e);
            } catch (Throwable t) {
                log.error("Cannot clean up ADM service. Exception shutting down local worker.", t);
            }
        }
    }

    /**
     * Creates the data mart on first use with a check, lock, check pattern, so concurrent first
     * callers share the instance from DataMartFactory. The fast path returns without locking once
     * the field is set, and the static setter can also replace the field.
     */
    public DataMart getDataMart() {
        if (this.dataMart == null) {
            synchronized (lock) {
                if (this.dataMart == null) {
                    this.dataMart = DataMartFactory.get();
                }
                return this.dataMart;
            }
        } else {
            return this.dataMart;
        }
    }

    public AdmConfigurationCache getConfigurationCache() {
        return this.configurationCache;
    }

    /**
     * Same lazy pattern as the data mart, for the volatile client obtained from ClientFactory.
     */
    public Client getClient() {
        if (this.client == null) {
            synchronized (lock) {
                if (this.client == null) {
                    this.client = ClientFactory.getInstance();
                }
                return this.client;
            }

        } else {
            return this.client;
        }
    }

    public MigrationClient getMigrationClient() {
        return getMigrationFactory().getClient();
    }

    /**
     * Lazily fetches the migration factory under the lock; the value read after the lock is the
     * volatile field, so it reflects any assignment made through the static setter.
     */
    public AdmMigrationFactory getMigrationFactory() {
        if (this.migrationFactory == null) {
            synchronized (lock) {
                if (this.migrationFactory == null) {
                    this.migrationFactory = AdmMigrationFactory.getInstance();
                }
            }
        }

        return this.migrationFactory;
    }

    /**
     * Returns null until the state manager has been assigned through its static setter.
     */
    public StateManager getStateManager() {
        return this.stateManager;
    }

    /**
     * Does nothing when no commit log has been assigned yet; otherwise runs compaction on the
     * calling thread, unlike the pulse, which hands compaction to the pulse executor.
     */
    public void forceCompaction() {
        if (this.admCommitLog != null) {
            log.debug("Triggering forceful commit log compaction");
            this.admCommitLog.performCompaction();
        }
    }

    /**
     * Returns access to the ADM service event log.
     */
    @Deprecated
    public AdmEventLog getEventLog() {
        return new ADMServiceClosure2(this);
    }

    /**
     * Adds a message observer that will receive messages of the given type
     * <b>{@code messageClass}</b>.
     */
    public void addObserver(Class<? extends AdmServiceMessage> messageClass,
            AdmMessageObserver observer) {
        this.serviceMessageRegistry.addObserver(messageClass, observer);
    }

    /**
     * Forces an update of a factory on the local worker.
     */
    public ListenableFuture<Integer> forceUpdate(FactoryKey factoryKey) {
        return ForceModelUpdate.on(factoryKey, getMemberState().isFunctional(), this.localWorker, this.getDeployment());
    }

    /**
     * Execute a reconciliation task for all existing ADM configurations.
     */
    public void runConfigurationReconciliation(PublicAPI tools) {
        try {
            ConfigurationReconciliationTask.newInstance(this.stateManager, tools).execute(tools, this.configStore.keySet());
        } catch (Exception e) {
            log.warn("Problem attempting to reconcile configurations ", e);
        }
    }

    /**
     * Blocks until the archive service has drained or the timeout passes; a timeout or an
     * interrupt propagates to the caller.
     */
    public void drainArchive(long timeout, TimeUnit timeoutUnit) throws InterruptedException, TimeoutException {
        this.archiveService.awaitDraining(timeout, timeoutUnit);
    }

    /**
     * Drains first and only then forces a flush, so work still queued is included in the flush. A
     * timeout during draining means the flush never runs, and flush failures surface as
     * AggregateException.
     */
    public void flushArchive(long timeout, TimeUnit timeoutUnit) throws InterruptedException, TimeoutException, AggregateException {
        this.archiveService.awaitDraining(timeout, timeoutUnit);
        this.archiveService.forceFlush();
    }

    /**
     * Guards against a call made before startup has assigned the configuration store, and in that
     * case only writes a debug line.
     */
    public void pruneArchives(PublicAPI tools) {
        if (this.configStore != null && this.admSettingsProvider != null) {
            PruneArchiveTask.newInstance(this.configStore, this.admSettingsProvider).execute(tools);
        } else {
            log.debug("ADM service has not been initialized yet, will not attempt to prune.");
        }
    }

    /**
     * The static methods from here to the nested classes read or assign private fields for code
     * elsewhere in the package. Each setter returns the value it stored, and the startup closures
     * use them to wire the service together.
     */
    static Client access$702(ADMService service, Client value) {
        service.client = value;
        return value;
    }

    static AdmMigrationFactory access$802(ADMService service, AdmMigrationFactory value) {
        service.migrationFactory = value;
        return value;
    }

    static ServiceMessenger access$1100(ADMService service) {
        return service.serviceMessenger;
    }

    static ServiceMessenger access$1102(ADMService service, ServiceMessenger value) {
        service.serviceMessenger = value;
        return value;
    }

    static AdmServiceMessageRegistry access$1202(ADMService service, AdmServiceMessageRegistry value) {
        service.serviceMessageRegistry = value;
        return value;
    }

    static ListeningExecutorService access$1300(ADMService service) {
        return service.persistenceExecutor;
    }

    static ConfigurationStore access$1402(ADMService service, ConfigurationStore value) {
        service.configStore = value;
        return value;
    }

    static FactoryUpdateLog access$1502(ADMService service, FactoryUpdateLog value) {
        service.updateLog = value;
        return value;
    }

    static ADMCommitLog access$1602(ADMService service, ADMCommitLog value) {
        service.admCommitLog = value;
        return value;
    }

    static FactoryUpdateLog access$1500(ADMService service) {
        return service.updateLog;
    }

    static StateManager access$1702(ADMService service, StateManager value) {
        service.stateManager = value;
        return value;
    }

    static ConfigurationStore access$1400(ADMService service) {
        return service.configStore;
    }

    static ListeningExecutorService access$1800(ADMService service) {
        return service.responseLoggerExecutor;
    }

    static AdmServiceMessageRegistry access$1200(ADMService service) {
        return service.serviceMessageRegistry;
    }

    static StateManager access$1700(ADMService service) {
        return service.stateManager;
    }

    static ModelRuleStore access$1900(ADMService service) {
        return service.modelRuleStore;
    }

    static DataMart access$2002(ADMService service, DataMart value) {
        service.dataMart = value;
        return value;
    }

    static ServiceMode access$2102(ADMService service, ServiceMode value) {
        service.currentServiceMode = value;
        return value;
    }

    static ListeningExecutorService access$2202(ADMService service, ListeningExecutorService value) {
        service.pulseExecutor = value;
        return value;
    }

    static ArchiveService access$2302(ADMService service, ArchiveService value) {
        service.archiveService = value;
        return value;
    }

    static Worker access$2402(ADMService service, Worker value) {
        service.localWorker = value;
        return value;
    }

    static DataMart access$2000(ADMService service) {
        return service.dataMart;
    }

    static ExecutorService access$2500(ADMService service) {
        return service.cachedAsyncExecutor;
    }

    static InvalidModelsIdentifier access$2600(ADMService service) {
        return service.invalidModelsIdentifier;
    }

    static InvalidModelsIdentifier access$2602(ADMService service, InvalidModelsIdentifier value) {
        service.invalidModelsIdentifier = value;
        return value;
    }

    static ServiceMode access$2100(ADMService service) {
        return service.currentServiceMode;
    }

    static Worker access$2400(ADMService service) {
        return service.localWorker;
    }

    static MemoryUsageMonitor access$2700(ADMService service) {
        return service.memoryUsageMonitor;
    }

    /**
     * Monitoring for this node returns the real page only when the deployment has functional
     * server nodes. A node-bound copy, or a failed retrieval, falls back to an empty monitoring
     * page.
     */
    private class GetMonitoringADMServiceOperation extends GetMonitoringOperation {
        private GetMonitoringADMServiceOperation(DsmService service, MemberInfo member) {
            super(service, member);
        }

        @Override
        public ClipboardPage getMonitoringPage(PublicAPI tools) {
            // A null member marks the local instance registered in initializeOperations; copies
            // made by newUnreachableInstance carry a member and therefore always return the empty
            // page.
            if (member == null && this.thereAreFunctionalServerNodes()) {
                try {
                    return getMonitoringInfo(tools);
                } catch (Exception e) {
                    handleStatRetrievalFailure(e);
                }
            }
            return AdmMonitoringInfo.empty(tools);
        }

        private boolean thereAreFunctionalServerNodes() {
            return !ADMService.this.getDeployment().getFunctionalServerNodes().isEmpty();
        }

        private ClipboardPage getMonitoringInfo(PublicAPI tools) {
            return AdmMonitoringInfo.asPage(tools);
        }

        /**
         * Logs the full stack trace when debug is on; otherwise only the message is logged, as a
         * warning, to keep repeated monitoring failures short.
         */
        private void handleStatRetrievalFailure(Exception e) {
            String msg = "Failed to retrieve monitored service stats this time: ";
            if (log.isDebugEnabled()) {
                log.debug(msg, e);
            } else if (log.isWarnEnabled()) {
                log.warn(msg + e.getLocalizedMessage());
            }
        }

        @Override
        protected NodeAwareServiceOperation<Monitoring> newUnreachableInstance(MemberInfo node) {
            return new GetMonitoringADMServiceOperation(ADMService.this, node);
        }
    }

    private class DecommissionADMServiceOperation extends DecommissionOperation {
        private DecommissionADMServiceOperation(AbstractDsmService service, MemberInfo member) {
            super(service, member);
        }

        /**
         * Local decommissioning is handed to a closure that holds this operation; the observable
         * is created with it, so the work runs when the observable is executed.
         */
        @Override
        protected DataObservable<Void> decommissionLocal() {
            return DataObservables.create(new ADMServiceDecommissionADMServiceOperationClosure(this));
        }

        /**
         * Does no ADM-specific work for an unreachable member and returns an observable created
         * without any task.
         */
        @Override
        protected DataObservable<Void> decommissionUnreachable(MemberInfo member) {
            return DataObservables.create();
        }

        @Override
        protected NodeAwareServiceOperation<Void> newUnreachableInstance(MemberInfo node) {
            return new DecommissionADMServiceOperation(service, node);
        }
    }

    private class StopADMServiceOperation extends StopOperation {
        private StopADMServiceOperation(AbstractDsmService service) {
            super(service);
        }

        /**
         * Runs under the shared lock, so it cannot overlap lazy creation or configuration updates.
         * In client mode it only logs and completes. In server mode it stops the pulse executor
         * first, then the archive service with a timeout of 5 units, then the local worker. Any
         * Throwable is logged and sent to the subscriber as an error instead of being thrown.
         */
        @Override
        public DataObservable<Void> stop(final boolean clientMode) {
            return DataObservables.create((tools, subscriber) -> {
                synchronized (lock) {
                    try {
                        if (!clientMode) {
                            if (log.isDebugEnabled()) {
                                log.debug(String.format("ADM Service stop. Shutting down pulse and archiving executors:%n[%s, %s]",
                                        pulseExecutor, archiveService));
                            }

                            ExecutorsTerminator.targeting(pulseExecutor).shutdownAll();
                            archiveService.shutdown(5, ExecutorsTerminator.SHUTDOWN_TIMEOUT_UNITS);
                            shutdownResources();
                        }
                        log.info("ADM service stopped.");
                        subscriber.onCompleted(tools);
                    } catch (Throwable t) {
                        log.error("Cannot stop ADM service.", t);
                        subscriber.onError(tools, t);
                    }
                }
            });
        }
    }

    private class ADMServicePulseOperation extends PulseOperation {
        /**
         * Starts at 0, so the first check on the leader node sees decades since the epoch and
         * schedules compaction right away.
         */
        private long lastCompactionScheduleTime = 0;

        @Override
        public DataObservable<Void> pulse() {
            return DataObservables.create(new ADMServiceADMServicePulseOperationClosure(this));
        }

        /**
         * The configured update interval is in seconds and is converted to milliseconds, so a
         * value of 30 gives a 30000 ms pulse.
         */
        @Override
        public long getPulseInterval() {
            return TimeUnit.SECONDS.toMillis(ADMService.this.configurationCache.getServiceConfiguration()
                    .getUpdateInterval());
        }

        /**
         * Records the time before handing the task to the pulse executor, so the interval is
         * counted from when compaction was scheduled, not from when it finished. Only the node
         * ranked first may schedule it.
         */
        private void triggerCompactionIfNecessary() {
            long now = System.currentTimeMillis();

            if (this.isCompactionLeader() && this.shouldScheduleCompaction(now)) {
                log.debug("Scheduling [{}]", CompactCommitLogTask.class.getSimpleName());
                this.lastCompactionScheduleTime = now;
                ADMService.this.pulseExecutor.execute(new CompactCommitLogTask(ADMService.this.admCommitLog, null));
            }
        }

        /**
         * The leader is the functional node whose ID sorts first, giving index 0. Each node
         * decides this on its own from the same deployment view, so normally only one node
         * compacts.
         */
        private boolean isCompactionLeader() {
            int currentNodeOrder = ADMService.getCurrentNodeOrder(ADMService.this.deployment);
            boolean shouldRunCompaction = currentNodeOrder == 0;
            log.debug(
                    "Compaction should run on this node [{}] -- current node index [{}] in deployment [{}]",
                    shouldRunCompaction,
                    currentNodeOrder,
                    ADMService.this.deployment);
            return shouldRunCompaction;
        }

        /**
         * Whole minutes since the last schedule, truncated, must reach the configured interval.
         * With an interval of 60, a gap of 59 min 59 s gives 59, so nothing is scheduled; a gap of
         * 60 minutes schedules compaction. An interval of 0 or less allows scheduling on every
         * leader pulse.
         */
        private boolean shouldScheduleCompaction(long now) {
            int compactionIntervalMinutes = ADMService.this.admSettingsProvider.getCompactionIntervalMinutes();
            long minutesSinceLastCompaction = TimeUnit.MILLISECONDS.toMinutes(now - this.lastCompactionScheduleTime);
            boolean shouldScheduleCompaction = minutesSinceLastCompaction >= compactionIntervalMinutes;
            log.debug(
                    "Compaction should be scheduled [{}] -- configured compaction interval: [{} {}], time since last compaction: [{} {}]",
                    shouldScheduleCompaction,
                    compactionIntervalMinutes,
                    TimeUnit.MINUTES,
                    minutesSinceLastCompaction,
                    TimeUnit.MINUTES);
            return shouldScheduleCompaction;
        }
    }

    private class StartADMServiceOperation extends StartOperation {
        StartADMServiceOperation(ADMService service) {
            super(service);
        }

        /**
         * Server and client start differ only in the flag given to the start closure; the node
         * that a server start replaces is not used.
         */
        private DataObservable<Void> start(final boolean clientMode) {
            return DataObservables.create(new ADMServiceStartADMServiceOperationClosure(this, clientMode));
        }

        @Override
        public DataObservable<Void> startServer(String replacesNode) {
            return start(false);
        }

        @Override
        public DataObservable<Void> startClient() {
            return start(true);
        }

        /**
         * Returning false disallows parallel startup of this service.
         */
        @Override
        protected boolean allowParallelStartup() {
            return false;
        }
    }

    private enum ServiceMode {
        REMOTE,
        LOCAL
    }

    /**
     * Checks a measured object's memory use against a threshold given in MB and raises a KPI alert
     * through the alert logger once usage reaches 90% of that threshold.
     */
    @VisibleForTesting
    static class MemoryUsageMonitor {

        private static final Logger log = LoggerFactory.getLogger(MemoryUsageMonitor.class);
        /**
         * The doubled percent sign prints as a single literal % after formatting; argument 1 is
         * the threshold as an integer and argument 2 the usage in MB with one decimal.
         */
        private static final String ALERT_MESSAGE = "ADM memory usage exceeds 90%% threshold of %1$d MB allocated: %2$.1f MB";
        private static final double BYTES_IN_MB = 1048576;

        private final AlertLogger alertLogger;

        static String getAlertMessage(int memoryThresholdMB, double admMemoryUsageMB) {
            return String.format(ALERT_MESSAGE, memoryThresholdMB, admMemoryUsageMB);
        }

        MemoryUsageMonitor(AlertLogger alertLogger) {
            this.alertLogger = alertLogger;
        }

        @VisibleForTesting
        void alertIfGreaterThan(int memoryThresholdMB, MemoryMeasurable measureableObject) {
            if (memoryThresholdMB < 1) {
                if (log.isDebugEnabled()) {
                    log.debug("Not calculating and alerting on ADM memory usage - given threshold[" + memoryThresholdMB
                            + "] is invalid ");
                }
                return;
            }
            long admMemoryUsageBytes = measureableObject.getMemoryConsumption();
            if (admMemoryUsageBytes < 1) {
                // no consumption needs to be measured, don't bother with it.
                return;
            }

            double admMemoryUsageMB = admMemoryUsageBytes / BYTES_IN_MB;
            double percentageUsed = admMemoryUsageMB / memoryThresholdMB;
            if (log.isDebugEnabled()) {
                log.debug("ADM memory usage is currently [" + this.rounded(admMemoryUsageMB) + "]MB, ["
                        + this.rounded(percentageUsed * 100) + "]% of [" + memoryThresholdMB + "]MB set threshold");
            }

            if (percentageUsed >= 0.9) {
                this.alertLogger.log(AlertUtils.KeyPerformanceIndicator.ADAPTIVE_MEMORY_USAGE,
                        getAlertMessage(memoryThresholdMB, admMemoryUsageMB), Math.round(admMemoryUsageMB),
                        memoryThresholdMB);
            }
        }

        /**
         * Used only to shorten the numbers in the debug message; the alert itself gets the usage
         * unrounded and rounded to a whole number.
         */
        private double rounded(double value) {
            return ScaleUtil.setScale(value, 2);
        }
    }
}
