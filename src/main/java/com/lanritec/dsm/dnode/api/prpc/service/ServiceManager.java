/*
 * Keeps one process-wide registry of DSM services, keyed by service name and instance name, fills
 * it during bootstrap from a ServiceConfiguration, and hands services out to callers. Bootstrap
 * takes each name.instance pair only once and puts every new service into the table. It registers
 * most services as background processes, attaches services to composites of the same type, then
 * starts server-mode or root definitions on a thread pool. It waits only for the definitions that
 * block platform startup. Services still CLIENT_UNINITIALIZED are started lazily, under a fair
 * lock, the first time they are fetched. A shutdown listener added in the constructor stops
 * services in a fixed type order.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.lanritec.dsm.dnode.impl.prpc.service.DsmServiceBackgroundProcessEventListener;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceConfiguration;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceDefinition;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.impl.prpc.service.health.ServiceHealthCheckRegistration;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Manages the life cycle of DSM services
 */
@SuppressWarnings("UnstableApiUsage")
public class ServiceManager {

    /**
     * PR_DATA setting key to use as the root location for DSM service configurations
     */
    public static final String DSM_SERVICES_SETTING = "dsm/services";

    /**
     * Default instance type for new services
     */
    public static final String DEFAULT_SERVICE = "Default";

    /**
     * default ACCESS_GROUP to execute the background tasks created by service manager
     */
    public static final String ACCESS_GROUP = "PegaDM:Administrators";

    /**
     * List of services that require raw stateful behaviour, so have some additional constraints around them
     */
    public static final Set<String> STATEFUL_SERVICES = ImmutableSet.of("DDS", "StreamServer");

    private final static LogHelper log = new LogHelper(ServiceManager.class);

    /**
     * Shared instance; constructing it adds the shutdown listener, and every manager constructed
     * adds one more listener of its own.
     */
    private final static ServiceManager INSTANCE = new ServiceManager();

    /**
     * Rows are service names and columns are instance names; bootstrap puts entries here and the
     * lookup methods read them.
     */
    private final Table<String, String, DsmService> servicesByType = HashBasedTable.create();
    /**
     * Concurrent set of "service.instance" keys already taken by a bootstrap run; add returns
     * false on a duplicate, so a definition is used only by the first bootstrap that sees it, even
     * across repeated or concurrent calls.
     */
    private final Set<String> startedServices = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Lets the no-argument bootstrap run once; it flips to true before any work starts and is
     * never reset, so a failed first run is not retried by that method.
     */
    private final AtomicBoolean initializedServices = new AtomicBoolean(false);
    private final ServiceHealthCheckRegistration healthCheckRegistration = new ServiceHealthCheckRegistration();
    /**
     * Fair lock that makes client-mode startups run one at a time across all services, paired with
     * the double state check in initializeClientService.
     */
    private final Lock serviceInitializationLock = new ReentrantLock(true);
    /**
     * Starts true and is flipped by the first bootstrap of either kind, so this node's locks are
     * cleared only once per manager.
     */
    private final AtomicBoolean removeLocksForThisNode = new AtomicBoolean(true);

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    ServiceManager() {
        addShutdownListener();
    }

    private void addShutdownListener() {
        // The listener calls shutdown on this instance, which stops health check registration
        // before any service.
        ServiceHelper.addShutdownListener(() -> {
            log.info("Service manager received shutdown event, will prepare to shutdown");
            this.shutdown();
        });
    }

    /**
     * Composites and the names in STATEFUL_SERVICES are skipped; each other service gets a
     * DsmServiceBackgroundProcessEventListener registered with the upgrade registrar controller.
     */
    private static void registerAsBackgroundProcess(DsmService service) {
        if (service instanceof DsmServiceComposite) {
            return;
        }

        if (STATEFUL_SERVICES.contains(service.getServiceName())) {
            return;
        }

        BackgroundProcessEventListener listener = new DsmServiceBackgroundProcessEventListener(service);
        log.info("Registering service [{}] as background process", listener.getBackGroundProcessName());
        getBackgroundProcessController().registerBackgroundProcess(listener);
    }

    /**
     * Stops health checks first, then walks the order from orderServicesToShutdown. Only
     * AbstractDsmService and DsmServiceComposite instances are shut down, and each failure is
     * logged and the loop moves on, so one failing service does not stop the rest.
     */
    private void shutdown() {
        healthCheckRegistration.shutDown();

        final List<DsmService> services = orderServicesToShutdown(servicesByType);

        for (DsmService service : services) {
            if (service instanceof AbstractDsmService) {
                try {
                    AbstractDsmService abstractDsmService = (AbstractDsmService) service;
                    abstractDsmService.shutdown();
                } catch (Exception e) {
                    log.error(e, "Service %s shutdown failed", service);
                }
            }

            if (service instanceof DsmServiceComposite) {
                try {
                    DsmServiceComposite dsmServiceComposite = (DsmServiceComposite) service;
                    dsmServiceComposite.shutdown();
                } catch (Exception e) {
                    log.error(e, "Service %s shutdown failed", service);
                }
            }
        }
    }

    /**
     * Order is DataFlow instances, then the ADM, VBD, Aggregation, DDS and StreamServer rows, then
     * every remaining service in table order. The contains check keeps each service once, at the
     * cost of a linear scan per service.
     */
    List<DsmService> orderServicesToShutdown(Table<String, String, DsmService> servicesByType) {
        List<DsmService> orderedServices = new ArrayList<>();
        // first shutdown services accepting data, ie DataFlows and ADM.
        List<DsmService> dataFlowServices = servicesByType.row("DataFlow").values().stream()
                .sorted((o1, o2) -> {
                    // The comparator only moves the Default instance behind the others; two other
                    // instances compare equal, and a sorted ordered stream is stable, so they keep
                    // row order. For A, Default, B the result is A, B, Default.
                    if (DEFAULT_SERVICE.equals(o1.getInstanceName())) {
                        // default to last to shutdown, will all end up shutting down anyway in final loop below
                        return 1;
                    }
                    if (DEFAULT_SERVICE.equals(o2.getInstanceName())) {
                        return -1;
                    }
                    return 0;
                })
                .collect(Collectors.toList());
        orderedServices.addAll(dataFlowServices);
        orderedServices.addAll(servicesByType.row("ADM").values());
        orderedServices.addAll(servicesByType.row("VBD").values());
        orderedServices.addAll(servicesByType.row("Aggregation").values());
        orderedServices.addAll(servicesByType.row("DDS").values());
        orderedServices.addAll(servicesByType.row("StreamServer").values());
        // Services of any type not listed above are appended here.
        final Collection<DsmService> allServices = servicesByType.values();
        for (DsmService service : allServices) {
            if (!orderedServices.contains(service)) {
                orderedServices.add(service);
            }
        }

        return orderedServices;
    }

    /**
     * Bootstraps the services based on the configurations on the node, only once
     *
     * @param tools - the api context to bootstrap from
     */
    public void bootstrap(PublicAPI tools) {
        // compareAndSet lets only the first caller proceed; concurrent and later callers return at
        // once without waiting for that bootstrap to finish.
        if (initializedServices.compareAndSet(false, true)) {

            // Turns the inference engine on for the bootstrap and keeps the prior value, so the
            // finally block restores it even when startup fails.
            boolean inferEngineOriginal = ((PegaAPI) tools).setInferenceEngineActive(true);
            try {
                removeAllLocksForThisNode(tools);
                // Builds a configuration from all platform-registered services, sharing this
                // manager's health check registration with them.
                final ServiceConfiguration configuration = ServiceConfiguration
                        .newBuilder()
                        .withServiceHealthCheckRegistration(healthCheckRegistration)
                        .usePlatformRegisteredServices(tools)
                        .build();
                bootstrap(tools, configuration);
            } catch (Throwable t) {
                log.error(t, "Service manager failed to startup");
                throw new PRRuntimeError(t);
            } finally {
                ((PegaAPI) tools).setInferenceEngineActive(inferEngineOriginal);
            }
        }
    }

    /**
     * Bootstraps only the named services and has no run-once guard; repeated calls still start
     * each service.instance at most once because of startedServices.
     */
    public void bootstrap(PublicAPI tools, String... services) {
        boolean inferEngineOriginal = ((PegaAPI) tools).setInferenceEngineActive(true);
        try {
            removeAllLocksForThisNode(tools);
            final ServiceConfiguration configuration = ServiceConfiguration
                    .newBuilder()
                    .withServiceHealthCheckRegistration(healthCheckRegistration)
                    .usePlatformRegisteredServices(tools, services)
                    .build();
            bootstrap(tools, configuration);
        } catch (Throwable t) {
            log.error(t, "Service manager failed to startup");
            throw new PRRuntimeError(t);
        } finally {
            ((PegaAPI) tools).setInferenceEngineActive(inferEngineOriginal);
        }
    }

    public void forceBootstrap() {
        // no-op
    }

    /**
     * Each CLIENT_UNINITIALIZED service is started in client mode before the copy, so this call
     * can block on the initialization lock and on service startup.
     */
    public ImmutableList<DsmService> getAllServices() {
        // call intialize to get client services started
        for (DsmService service : servicesByType.values()) {
            initializeClientService(service);
        }
        return ImmutableList.copyOf(servicesByType.values());
    }

    /**
     * Get the service running as specified by the config page
     * If the service is not yet running in client mode it will be initialized first
     *
     * @param configurationPage - the configuration specifying the target service
     * @return the live representation of the service
     */
    @SuppressWarnings("unchecked")
    public <T extends DsmService> T getService(ClipboardPage configurationPage) {
        // The target type and instance come from the page's pxServiceName and pyInstanceName
        // properties.
        String serviceName = configurationPage.getString("pxServiceName");
        String instance = configurationPage.getString("pyInstanceName");

        return (T) getService(serviceName, instance);
    }

    @SuppressWarnings("unchecked")
    public <T extends DsmService> T getService(String serviceName, String instance) {
        // The cast is unchecked, so asking for the wrong subtype fails with ClassCastException at
        // the caller's assignment, not here.
        T service = (T) servicesByType.get(serviceName, instance);

        if (service != null) {
            return (T) initializeClientService(service);

        } else if (!ServiceHelper.isShuttingDown() && servicesByType.containsRow(serviceName)) {
            log.error("Could not find service [%s.%s] check if its configuration exists", serviceName, instance);
        } else if (!ServiceHelper.isShuttingDown()) {
            log.error("Could not initialize services of type [%s]", serviceName);
        }
        return null;
    }

    /**
     * Looks up the instance named Default.
     */
    public <T extends DsmService> T getService(String serviceName) {
        return getService(serviceName, DEFAULT_SERVICE);
    }


    /**
     * Double-checked start: the unlocked state check keeps the usual path lock-free, and the check
     * under the lock stops two threads from starting the same service. The lock is held through
     * the whole PRPC-context startup, so client starts of different services also run one at a
     * time.
     */
    DsmService initializeClientService(DsmService service) {
        if (service.getMemberState() != MemberInfo.MemberState.CLIENT_UNINITIALIZED) {
            return service;
        }

        serviceInitializationLock.lock();
        try {
            if (service.getMemberState() != MemberInfo.MemberState.CLIENT_UNINITIALIZED) {
                return service;
            }
            log.info("Locked service [%s] to startup in client mode", service);
            return ServiceHelper.executeInPrpcContext(new PrpcRunnable<DsmService>() {
                @Override
                public DsmService run(PublicAPI tools) {
                    return initializeClientService(tools, service);
                }
            });
        } finally {
            serviceInitializationLock.unlock();
        }
    }


    /**
     * Builds a client-side ServiceDefinition from the existing service, sharing the health check
     * registration, starts it and returns the same service object.
     */
    private DsmService initializeClientService(PublicAPI tools, DsmService service) {
        if (service.getMemberState() != MemberInfo.MemberState.CLIENT_UNINITIALIZED) {
            return service;
        }

        ServiceDefinition clientServiceDefinition = ServiceDefinition.newBuilder(tools)
                .fromDsmService(service)
                .withServiceHealthCheckRegistration(healthCheckRegistration)
                .build();
        clientServiceDefinition.start(tools);
        return service;
    }

    /**
     * Adds newService as a child of every other composite registered under the same service name
     * and returns true when at least one composite took it.
     */
    private boolean updateChildServices(DsmService newService) {

        List<DsmService> registeredServices = new ArrayList<>(servicesByType.row(newService.getServiceName()).values());
        if (!registeredServices.contains(newService)) {
            registeredServices.add(newService);
        }

        boolean isChild = false;
        for (DsmService registeredService : registeredServices) {
            if (registeredService instanceof DsmServiceComposite && registeredService != newService) {
                DsmServiceComposite composite = (DsmServiceComposite) registeredService;
                composite.addChild(newService);
                log.info("Added %s to service: [%s.%s]", newService, composite.getServiceName(), composite.getInstanceName());
                isChild = true;
            }
        }
        return isChild;
    }

    /**
     * Similar to get service but if the service is not present does not instantiate it
     *
     * @param serviceName  - the name of the service type the user wants
     * @param instanceName - the name of the service instance
     * @return null if service does not exist otherwise the service
     */
    public <T extends DsmService> T getServiceIfPresent(String serviceName, String instanceName) {
        // Plain table read with no client-mode start, so the returned service may still be
        // CLIENT_UNINITIALIZED.
        return (T) servicesByType.get(serviceName, instanceName);
    }

    @SuppressWarnings("unchecked")
    public <T extends DsmService> Map<String, T> getConcreteServicesOfType(String serviceType) {

        // Snapshot, we don't want revisit it.
        Map<String, DsmService> filterValues = Maps.filterValues(servicesByType.row(serviceType), new Predicate<DsmService>() {
            @Override
            public boolean apply(DsmService dsmService) {
                return !(dsmService instanceof DsmServiceComposite);
            }
        });

        return (Map<String, T>) ImmutableSortedMap.copyOf(filterValues);
    }


    /**
     * The main initialization method, it uses an already built configuration to initialize the services
     * appropriately, the configuration is used to determine the services that should be initialized
     *
     * @param configuration - the configuration for initialization of the services
     */
    void bootstrap(PublicAPI tools, ServiceConfiguration configuration) {
        // Keep a small record of all the services we would have started at some point
        List<ServiceDefinition> avaliableServices = new ArrayList<>();
        // Only definitions whose service.instance key is new to startedServices go on, so services
        // from an earlier bootstrap are neither re-registered nor restarted.
        for (ServiceDefinition availableService : configuration.getAllAvailableServices()) {
            if (startedServices.add(availableService.getServiceName() + "." + availableService.getInstanceName())) {
                avaliableServices.add(availableService);
            }
        }

        List<DsmService> services = avaliableServices.stream()
                .map(ServiceDefinition::getDsmService)
                .collect(Collectors.toList());

        for (DsmService service : services) {
            // Every new service goes into the table whether or not it is started below, so lookups
            // find it; an entry with the same key is replaced.
            servicesByType.put(service.getServiceName(), service.getInstanceName(), service);
        }

        // Only server-mode or root definitions are started eagerly here; the others are left
        // unstarted.
        List<ServiceDefinition> serviceDefinitionsToStart = avaliableServices
                .stream()
                .filter(serviceDef -> serviceDef.isServerMode() || serviceDef.isRoot())
                .collect(Collectors.toList());

        // Ensure all services are registered as background processes
        services.forEach(ServiceManager::registerAsBackgroundProcess);

        // Build composite services as necessary
        services.forEach(this::updateChildServices);

        // Background process registration and composite wiring run before this check, so they
        // apply even when nothing is started.
        if (serviceDefinitionsToStart.isEmpty()) {
            log.warn("No dsm services to start");
            return;
        }

        List<DsmService> servicesToStart = serviceDefinitionsToStart
                .stream()
                .map(ServiceDefinition::getDsmService)
                .collect(Collectors.toList());

        log.infoForced("Will start %s dsm services on startup", servicesToStart);

        // One thread per definition to start, so all starts run at once; the size is at least one
        // because the empty case returned above.
        ListeningExecutorService executorService = ServiceHelper.getPrpcFixedThreadPool(serviceDefinitionsToStart.size());
        List<ListenableFuture<?>> futures = new ArrayList<>();
        // Push all the services we need to initialize on server side into a pool.
        for (ServiceDefinition serverServiceDef : serviceDefinitionsToStart) {
            ListenableFuture<?> future = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    startServiceDefinition(serverServiceDef);
                }
            });
            // Only futures of definitions that block platform startup are awaited; the rest keep
            // running after bootstrap returns.
            if (serverServiceDef.blocksPlatformStartup()) {
                futures.add(future);
            }
        }

        // shutdown refuses new tasks but lets submitted starts finish, which lets isTerminated and
        // awaitTermination below report completion.
        executorService.shutdown();

        //block startup till executor service is done
        try {
            // If any awaited start throws, allAsList fails and its cause is rethrown as
            // PRRuntimeError; failures of starts that are not awaited are not seen here. With
            // three definitions of which one blocks, only that one delays the caller.
            Futures.allAsList(futures).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn(e, "Service startup interrupted");
            throw Throwables.propagate(e);
        } catch (ExecutionException e) {
            throw new PRRuntimeError("Encountered unexpected error during dsm service startup", e.getCause()); //throw any dsm init exceptions to prpc
        }

        // When starts that are not awaited are still running, a daemon thread logs once a minute
        // until the pool ends, so the caller is not held and the thread does not keep the JVM
        // alive.
        if (!executorService.isTerminated()) {
            Thread waiterThread = new Thread(Thread.currentThread().getName() + "_WAITER") { //create a thread to check if all the services are started
                @Override
                public void run() {
                    try {
                        while (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {
                            log.info("Waiting for services to start");
                        }
                        log.infoForced("Service manager bootstrap finished successfully!");
                    } catch (InterruptedException e) {
                        log.infoForced("Service manager bootstrap interrupted");
                    }
                }
            };
            waiterThread.setDaemon(true);
            waiterThread.start(); //starting the wait thread to kick into background
        } else {
            log.infoForced("Service manager bootstrap finished successfully!");
        }
    }

    /**
     * Runs the definition's start inside a PRPC context on a pool thread; a thrown exception ends
     * up in the submitted future.
     */
    private void startServiceDefinition(final ServiceDefinition serviceDefinition) {
        ServiceHelper.executeInPrpcContext(new PrpcRunnable<Object>() {
            @Override
            public Object run(PublicAPI tools) {
                serviceDefinition.start(tools);
                return null;
            }
        });
    }


    public static boolean isServiceConfiguredToJoin(DsmService service) {
        return ServiceDefinition.ServiceModeResolver.isServiceConfiguredToJoin(service);
    }

    public ImmutableSet<String> getUsedNodeClassificationTypes() {

        // Starts any client-uninitialized services through getAllServices, then filters,
        // transforms and sorts them into a set of strings with ServiceManagerClosure7, 6 and 5, in
        // that order.
        return FluentIterable.from(getAllServices())
                .filter(new ServiceManagerClosure7(this))
                .transform(new ServiceManagerClosure6(this))
                .toSortedSet(new ServiceManagerClosure5(this));
    }

    /**
     * Do a diff between used and all
     */
    public ImmutableSet<String> getUnusedNodeClassificationTypes() {
        // Used types are computed first, so this call also starts client-uninitialized services;
        // the result is all types minus the used ones and Universal, sorted with
        // ServiceManagerClosure8.
        ImmutableSet<String> usedNodeClassificationTypes = getUsedNodeClassificationTypes();
        Set<String> allTypes = new HashSet<>(ServiceHelper.getAllNodeClassificationTypes());
        // Universal is removed whether or not any service uses it.
        allTypes.remove(NodeClassification.NODE_TYPE.UNIVERSAL.getName()); // Don't suggest unchecking Universal

        return ImmutableSortedSet.copyOf(
                new ServiceManagerClosure8(this),
                Sets.difference(allTypes, usedNodeClassificationTypes).immutableCopy());
    }

    /**
     * Takes the configuration of a dsm service (pzInsKey) and instantiates it across the cluster
     *
     * @param configuration the configuration of the dsm service to bootstrap
     */
    public void bootstrapServiceAcrossTheCluster(PublicAPI tools, final ClipboardPage configuration) {
        // Sends a BootstrapServiceJob to every member registered under the pega service name and
        // waits on each in turn. A blank pzInsKey only logs a warning, and a failure on one node
        // is logged so the loop moves on to the rest.
        final String serviceName = configuration.getString("pxServiceName");
        final String instanceName = configuration.getString("pyInstanceName");
        final String configurationKey = configuration.getString("pzInsKey");

        if (StringUtils.isBlank(configurationKey)) {
            log.warn("Cannot bootstrap the service [%s.%s] as it does not have a pzInsKey", serviceName, instanceName);
        } else {
            final ServiceDiscovery discovery = ServiceHelper.getServiceDiscovery();
            final Collection<ClusterMember> allNodes = discovery.getMembersByServiceName("pega");
            final PRPCTask<BootstrapServiceJobData, Serializable> bootstrapServiceTask = new PRPCTask<>(BootstrapServiceJob.class.getName(), new BootstrapServiceJobData(configurationKey, serviceName, instanceName));

            log.infoForced("Bootstrapping the DSM service [%s.%s] across the cluster", serviceName, instanceName);
            Map<ClusterMember, Future<Serializable>> futures = PRModulesProvider.get().getClusterRemoteExecutionAdapter().execute(bootstrapServiceTask, allNodes);
            for (Map.Entry<ClusterMember, Future<Serializable>> entry : futures.entrySet()) {
                try {
                    // Waits with no timeout until this node reports back.
                    entry.getValue().get(); //blocking the current thread until the node has bootstrapped the service
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; Throwables.propagate then throws a
                    // RuntimeException, which ends the wait for the remaining nodes.
                    Thread.currentThread().interrupt();
                    log.error("Interrupted while trying to bootstrap the service [%s.%s] across the cluster", serviceName, instanceName);
                    Throwables.propagate(e);
                } catch (ExecutionException e) {
                    log.error(e.getCause(), "Exception while trying to bootstrap the service [%s.%s] to node [%s]. Restarting the node is necessary to use the service", serviceName, instanceName, entry.getKey());
                }
            }
        }
    }


    /**
     * compareAndSet lets only one bootstrap, even among concurrent ones, clear this node's locks
     * through OperationWithLock.
     */
    private void removeAllLocksForThisNode(PublicAPI tools) {
        if (removeLocksForThisNode.compareAndSet(true, false)) {
            OperationWithLock.removeAllLocksForNode(tools, ServiceHelper.getPrpcNodeId());
        }
    }

    private static BackgroundProcessControllerForUpgradeRegistrar getBackgroundProcessController() {
        return ServiceHelper.getBackgroundProcessControllerForUpgradeRegistrar();
    }

    /**
     * These static accessors let code outside an instance reach its health check registration, its
     * service table, composite wiring and background process registration.
     */
    static ServiceHealthCheckRegistration access$300(ServiceManager x0) {
        return x0.healthCheckRegistration;
    }

    static Table access$400(ServiceManager x0) {
        return x0.servicesByType;
    }

    static boolean access$500(ServiceManager x0, DsmService x1) {
        return x0.updateChildServices(x1);
    }

    static void access$600(DsmService x0) {
        registerAsBackgroundProcess(x0);
    }
}
