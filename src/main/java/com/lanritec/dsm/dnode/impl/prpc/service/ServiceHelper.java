/*
 * Acts as a process-wide static facade: each static call is forwarded to a replaceable singleton
 * instance, and that instance reaches platform modules through PRModulesProvider, reads node state
 * through PRNodeImpl, and hands retries and locks to RetryAction and OperationWithLock. Calling
 * initialize swaps the instance so a subclass can override the Internal methods, and static calls
 * made earlier go to the default instance built at class load. The constructor subscribes to
 * ShutdownEvent on the EventBus, and a STOP_DSM event sets a shared flag that isShuttingDown and
 * nodeIsUsable check before the node run state. Work that needs a PublicAPI runs through
 * executeInPrpcContext, which reuses the current PRPC thread or borrows a locked BATCH requestor.
 */
package com.lanritec.dsm.dnode.impl.prpc.service;

import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListeningExecutorService;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.core.PegaObjectBrowser;
import com.lanritec.dsm.dnode.impl.prpc.PrpcExecutors;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.dsm.dnode.util.OperationWithLock.LockedOperation;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.dsm.dnode.util.RetryAction;
import com.lanritec.dsm.dnode.util.RetryAction.RetryableAction;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.Message;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorServiceImpl;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central point from which the DNode can access other PLATFORM components.
 */
public class ServiceHelper {

    private static final Logger log = LoggerFactory.getLogger(ServiceHelper.class);
    /**
     * System property key whose value getNodeStatefulIdInternal returns, wrapped in an Optional.
     */
    private static final String statefulId = "node.statefulID";

    /**
     * Target of every static delegating method; initialize replaces it, and the default is created
     * eagerly so static calls work before any initialize.
     */
    private static ServiceHelper s_instance = new ServiceHelper();
    /**
     * Each subscriber made by addShutdownListenerInternal is kept here as well as handed to
     * EventBus.subscribe, which holds subscribers weakly by default, so this list keeps the
     * anonymous subscribers reachable.
     */
    private final List<EventSubscriber> _shutdownSubscribers = new CopyOnWriteArrayList();
    /**
     * Starts false and is set true only by the listener the constructor registers; nothing shown
     * resets it.
     */
    private final AtomicBoolean _shuttingDown = new AtomicBoolean(false);

    /**
     * Protected so subclasses can be built and installed through initialize; every instance,
     * including the default one, registers its own flag-setting shutdown subscriber.
     */
    protected ServiceHelper() {
        addShutdownListenerInternal(() ->
            _shuttingDown.set(true)
        );
    }

    /**
     * Later static calls reach the new instance, while shutdown listeners already registered stay
     * on the EventBus and in the previous instance's list.
     */
    public static void initialize(ServiceHelper instance) {
        s_instance = instance;
    }

    public BackgroundProcessControllerForUpgradeRegistrar getBackgroundProcessControllerForUpgradeRegistrarInternal() {
        return PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeRegistrar();
    }

    public static BackgroundProcessControllerForUpgradeRegistrar getBackgroundProcessControllerForUpgradeRegistrar() {
        return s_instance.getBackgroundProcessControllerForUpgradeRegistrarInternal();
    }

    public static ServiceManager getManager() {
        return s_instance.getServiceManager();
    }
    public static Cluster getCluster() {
        return s_instance.getClusterInternal();
    }
    public static ServiceDiscovery getServiceDiscovery() {
        return s_instance.getServiceDiscoveryInternal();
    }
    public static ClusterRemoteExecutor getExecutor() {
        return s_instance.remoteExecutionAdapter();
    }
    public static String getPrpcNodeId() {
        return s_instance.getPrpcNodeIdInternal();
    }
    public static String getAddressFromId(String prpcId) {
        return s_instance.getAddressFromIdInternal(prpcId);

    }
    public static ImmutableSet<String> getCurrentNodeClassificationTypes() {
        return s_instance.getCurrentNodeClassificationTypesInternal();
    }
    /**
     * Reads the provider directly instead of going through s_instance, so an installed subclass
     * cannot change this result.
     */
    public static ImmutableSet<String> getAllNodeClassificationTypes() {
        return FluentIterable
            .from(PRModulesProvider.get().getEnvironment().getNodeClassification().getNodeTypesList())
            .toSet();
    }
    public static int getSystemProductionLevel() {
        return s_instance.getSystemProductionLevelInternal();
    }

    public static <T> T executeInPrpcContext(PrpcRunnable<T> runnable) {
        return s_instance.executeInPrpcContextInternal(runnable);
    }

    public static boolean executeWithRetries(PublicAPI tools, RetryableAction action, long retries,
            long sleepIntervalMillis) {
        return s_instance.executeWithRetriesInternal(tools, action, retries, sleepIntervalMillis);
    }

    public static boolean executeWithRetries(PublicAPI tools, RetryableAction action, long sleepIntervalMillis) {
        return s_instance.executeWithRetriesInternal(tools, action, sleepIntervalMillis);
    }

    public static void addShutdownListener(Runnable listener) {
        s_instance.addShutdownListenerInternal(listener);
    }

    public static void addMembershipListener(ClusterMembershipListener listener) {
        s_instance.addMembershipListenerInternal(listener);
    }

    public void addMembershipListenerInternal(ClusterMembershipListener listener) {

        PRModulesProvider.get().getCluster().getClusterManager().addListener(listener);
    }

    public static boolean isWebEnvironment() {
        return s_instance.isWebEnvironmentInternal();
    }

    public static Optional<String> getNodeStatefulId(){
        return s_instance.getNodeStatefulIdInternal();
    }

    public void addShutdownListenerInternal(Runnable listener) {
        EventSubscriber onShutdown = new EventSubscriber() {

            @Override
            public void onEvent(Object event) {
                // The instanceof test guards the cast; shutdown events with any reason other than
                // STOP_DSM are ignored and do not run the listener.
                if (event instanceof ShutdownEvent && "STOP_DSM".equals(((ShutdownEvent)event).getReason())) {
                    listener.run();
                }
            }
        };

        // Stored before subscribing so a strong reference exists by the time the bus can deliver
        // events.
        _shutdownSubscribers.add(onShutdown);
        EventBus.subscribe(ShutdownEvent.class, onShutdown);
    }

    public static Map<String, NodeDescription> getKnownNodesFromSysManagement(PublicAPI tools) {
        return s_instance.getKnownNodesFromSysManagementInternal(tools);
    }

    /**
     * Goes through the static four-argument overload with -1 retries, so the installed instance
     * still handles the call.
     */
    public static boolean executeWithLockWithoutRetries(PublicAPI tools, LockedOperation operation, String lockName) {
        return executeWithLock(tools, operation, lockName, -1);
    }

    public static boolean executeWithLock(PublicAPI tools, LockedOperation operation, String lockName) {
        return s_instance.executeWithLockInternal(tools, operation, lockName);
    }

    public static boolean executeWithLock(PublicAPI tools, LockedOperation operation, String lockName, int retries) {
        return s_instance.executeWithLockInternal(tools, operation, lockName, retries);
    }

    public static boolean executeWithLock(PublicAPI tools, LockedOperation operation, String lockName, int retries, long lockExpireTimeMinutes) {
        return s_instance.executeWithLockInternal(tools, operation, lockName, retries, lockExpireTimeMinutes);
    }

    public static PrpcSettingsProvider getSettingsProvider() {
        return s_instance.getSettingsProviderInternal();
    }

    public static ListeningExecutorService getPrpcFixedThreadPool(int nThreads) {
        return s_instance.getFixedThreadPool(nThreads);
    }

    public static HealthMonitorServiceImpl getHealthMonitorService() {
        return s_instance.getHealthMonitorServiceInternal();
    }

    public static boolean nodeIsUsable() {
        return s_instance.nodeIsUsableInternal();
    }

    public static boolean isClusterUsable() {
        return s_instance.isClusterUsableInternal();
    }
    public static boolean isShuttingDown() {
        return s_instance.isShuttingDownInternal();
    }

    public static RegistryBasedDeployment createRegistryBasedDeployment(AbstractDsmService service) {
        return s_instance.createRegistryBasedDeploymentInternal(service);
    }

    public ListeningExecutorService getFixedThreadPool(int nThreads) {
        return PrpcExecutors.newFixedThreadPool(nThreads);
    }

    public boolean executeWithRetriesInternal(PublicAPI tools, RetryableAction action, long retries,
            long sleepIntervalMillis) {
        return RetryAction.doWithRetry(tools, action, retries, sleepIntervalMillis);
    }

    public boolean executeWithRetriesInternal(PublicAPI tools, RetryableAction action, long sleepIntervalMillis) {
        return RetryAction.doWithRetry(tools, action, sleepIntervalMillis);
    }

    public boolean executeWithLockInternal(PublicAPI tools, LockedOperation operation, String lockName) {
        return OperationWithLock.doWithLock(tools, operation, lockName);
    }

    public boolean executeWithLockInternal(PublicAPI tools, LockedOperation operation, String lockName, int retries) {
        return OperationWithLock.doWithLock(tools, operation, lockName, retries);
    }

    public boolean executeWithLockInternal(PublicAPI tools, LockedOperation operation, String lockName, int retries, long lockExpireTimeMinutes) {
        return OperationWithLock.doWithLock(tools, operation, lockName, retries, lockExpireTimeMinutes);
    }

    public boolean isShuttingDownInternal() {
        // Once the flag is true it stays true, so this returns true without asking the node for
        // its run state.
        if (_shuttingDown.get()) {
            return _shuttingDown.get();
        }
        // Otherwise both the shuttingDown and stopped run states count as shutting down; any other
        // state returns false.
        PegaNode.RunState runState = PRNodeImpl.getInstance().getRunState();
        return runState == PegaNode.RunState.shuttingDown || runState == PegaNode.RunState.stopped;
    }

    /**
     * Helper for executing a task in PRPC thread context. Uses the current PRPC thread when available,
     * otherwise runs the task on a locked BATCH requestor.
     */
    public <T> T executeInPrpcContextInternal(final PrpcRunnable<T> runnable) {
        // Null when the calling thread has no PRPC thread bound, which forces the requestor branch
        // below.
        final PRThread thread = ThreadContainer.get();

        // A task that asks for the access-group context always takes the requestor branch, even on
        // a thread that already has a PRPC thread.
        if (thread != null && !runnable.runOnAccessGroupContext()) {
            try {
                PublicAPI tools = ensureThreadHasPublicAPI((IPRThread)thread);
                return runnable.execute(tools);
            } catch (Exception ex) {
                // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
                // ones in a RuntimeException, so callers see no checked exceptions.
                throw Throwables.propagate(ex);
            }
        } else {
            PRSessionProvider session = PREngineProvider.getSession();

            // Runs the task while holding a BATCH requestor in the default shared tenant; the
            // returned Object is cast to T unchecked, so a wrong type surfaces only where the
            // caller uses it.
            T result = (T) session.doWithRequestorLocked("BATCH", 1, 0, null, null, null, null,
                    new EngineRunnable() {

                public Object run(IPRRequestor requestor, Object base1, Object base2,
                        Object[] inputs, Map info) {

                    // The task always runs on the requestor's STANDARD thread, with a PublicAPI
                    // attached on demand.
                    IPRThread thread = (IPRThread)requestor.getThread("STANDARD");

                    PublicAPI tools = ensureThreadHasPublicAPI(thread);

                    try {
                        return runnable.execute(tools);
                    } catch (Exception ex) {
                        // Same wrapping as the current-thread branch, so both paths report
                        // failures alike.
                        throw Throwables.propagate(ex);
                    }
                }
            }, TenantIdentifier.oDefaultShared);

            return result;
        }
    }

    public ImmutableSet<String> getCurrentNodeClassificationTypesInternal() {
        // Copies into an ImmutableSet so callers get a snapshot that later environment changes
        // cannot alter.
        return ImmutableSet.copyOf(PRModulesProvider.get().getEnvironment().getNodeClassification().getNodeTypesEnabledOnCurrentNode());
    }

    public HealthMonitorServiceImpl getHealthMonitorServiceInternal() {
        // The cast assumes the management module returns this implementation class; any other type
        // throws ClassCastException here.
        return (HealthMonitorServiceImpl) PRModulesProvider.get().getPegaManagement().getHealthMonitorService();
    }

    public Cluster getClusterInternal() {
        return PRModulesProvider.get().getCluster();
    }
    public ServiceDiscovery getServiceDiscoveryInternal() {
        return PRModulesProvider.get().getServiceDiscovery();
    }
    public ClusterRemoteExecutor remoteExecutionAdapter() {
        return PRModulesProvider.get().getClusterRemoteExecutionAdapter();
    }

    public ServiceManager getServiceManager() {
        return ServiceManager.getInstance();
    }


    public String getPrpcNodeIdInternal() {
        return PrpcNodeId.get();

    }
    /**
     * The node lookup needs a PublicAPI, so it runs inside executeInPrpcContextInternal; the id is
     * lowercased before lookup, so "Node-A" is looked up as "node-a", and a null id or an absent
     * node yields null.
     */
    private String getAddressFromIdInternal(final String prpcId){
        return executeInPrpcContextInternal(new PrpcRunnable<String>(){
            @Override public String run(PublicAPI tools) throws Exception{
                if (prpcId != null) {
                    // Goes through the static method, so an installed subclass's node listing is
                    // used.
                    Map<String, NodeDescription> nodes = ServiceHelper.getKnownNodesFromSysManagement(tools);

                    NodeDescription desc = nodes.get(prpcId.toLowerCase());

                    return desc != null ?desc.getAddress() :null;
                }

                return null;
            }
        });

    }

    public int getSystemProductionLevelInternal() {
        return PRNodeImpl.getInstance().getProductionLevel();
    }

    public Map<String, NodeDescription> getKnownNodesFromSysManagementInternal(PublicAPI tools) {
        // Keyed by PRPC id; it is returned even when the query fails, so callers get an empty or
        // partial map, never null.
        Map<String, NodeDescription> knownNodes = new HashMap();
        try {
            // Reads every System-Status-Nodes instance through the object browser; each page
            // becomes one NodeDescription.
            for (ClipboardPage node : PegaObjectBrowser.getBuilderWithWhereClause(
                                                "System-Status-Nodes")
                                            .build()
                                            .execute(tools)) {
                NodeDescription description = NodeDescription.fromPage(node);
                NodeDescription existing = knownNodes.get(description.getPrpcId());
                if (existing != null) {
                    // For duplicate ids the entry with the later pulse wins: if the stored entry
                    // pulsed at 10:05 and the new row at 10:00, the stored one is kept; on equal
                    // times after is false, so the newer row replaces it.
                    if (existing.getLastPulseTime().after(description.getLastPulseTime())) {
                        description = existing;
                    }
                }
                knownNodes.put(description.getPrpcId(), description);
            }
        }
        catch (Exception ex) {
            // Any failure, including one partway through the rows, is only logged; nodes gathered
            // before the failure stay in the map.
            log.warn("Unable to get list of known nodes from System-Status-Nodes", ex);
        }

        return knownNodes;
    }

    public PrpcSettingsProvider getSettingsProviderInternal() {
        // A new provider is created on every call; nothing here caches it.
        return new PrpcSettingsProvider();
    }

    public boolean nodeIsUsableInternal() {
        // Usable only when the node is not shutting down, the cluster is usable and the node has
        // started; the checks short-circuit in that order, so a shutting-down node never queries
        // the cluster.
        return !(isShuttingDownInternal() || !isClusterUsableInternal() || !PRNodeImpl.getInstance().isStarted());
    }

    public boolean isClusterUsableInternal() {
        Cluster cluster = PRModulesProvider.get().getCluster();
        // Both the cluster manager and the remote execution adapter must report initialized;
        // either one alone is not enough.
        return cluster.getClusterManager().isInitialized() &&
                PRModulesProvider.get().getClusterRemoteExecutionAdapter().isInitialized();
    }

    private static PublicAPI ensureThreadHasPublicAPI(IPRThread thread) {
        PublicAPI tools = thread.getPublicAPI();
        // A thread without a PublicAPI gets a new executable from the session, and updateContext
        // attaches it so later calls on the same thread reuse it instead of creating another.
        if (tools == null) {
            tools = PREngineProvider.getSession()
                                    .getExecutableInstance(thread);
            thread.updateContext((IExecutable)tools);
        }
        return tools;
    }

    public boolean isWebEnvironmentInternal() {
        // WebEnvironment.guessServerEnvironment reports "Unknown" when it detects no server, and
        // every other value counts as a web environment.
        return !"Unknown".equals(WebEnvironment.guessServerEnvironment());
    }

    public RegistryBasedDeployment createRegistryBasedDeploymentInternal(AbstractDsmService service) {

        // The node id and cluster executor come from the static methods, so an installed subclass
        // supplies them; the address is the local member registered under the "pega" service name,
        // and the member provider returns any "pega" member whose NAME attribute equals the
        // requested name, or empty.
        return RegistryBasedDeployment.builder()
                                      .nodeId(getPrpcNodeId())
                                      .service(service)
                                      .clock(Clock.systemUTC())
                                      .serviceRegistry(PRModulesProvider.get().getServiceRegistry())
                                      .memberChangedListenerSupplier(service::getMemberChangedListeners)
                                      .address(((Member)getServiceDiscovery().getLocalMemberByServiceName("pega")).getIpAddress())
                                      .clusterExecutor(getExecutor())
                                      .clusterMemberProvider(s -> ((ServiceDiscovery<ClusterMember>) getServiceDiscovery()).getMembersByServiceName("pega").stream()
                                                                                       .filter(member -> member.getAttribute(ClusterMember.Attribute.NAME).equals(s))
                                                                                       .findAny())
                                      .localExecutor(PrpcExecutors.newSingleThreadExecutor("Deployment-" + service.toString()))
                                      .topicProvider(s -> (IMessenger) PRModulesProvider.get()
                                                                           .getMessagingManager()
                                                                           .getTopic(s, Message.class))
                                      .build();
    }

    public Optional<String> getNodeStatefulIdInternal(){
        // Empty when the property is not set on this JVM.
        return Optional.ofNullable(System.getProperty(ServiceHelper.statefulId));
    }
}
