/*
 * Base for one instance of a cluster service: it holds the instance's member state and error
 * details, its deployment view of the nodes, its named operations and its listeners.
 * noteConfigurationChanged broadcasts a ConfigurationChangedMessage; when handleMessageInternal
 * receives one, fireConfigurationChanged reloads the page, decides whether this node should now
 * serve, starts or stops it through the "Start" and "Stop" operations, and then notifies
 * configuration listeners. Subclasses fill supportedOperations and may override the empty hooks.
 * Operations and page access run inside a PRPC context obtained through ServiceHelper.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.prpc.service.ConfigurationChangedMessage;
import com.lanritec.dsm.dnode.impl.prpc.service.RegistryBasedDeployment;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceDefinition;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.metric.MetricHealthCheck;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDsmService implements DsmService.StateSettableDsmService {

    private static final LogHelper log = new LogHelper(AbstractDsmService.class);

    protected static final String DSM_CONFIGURATION_LOCK = "DSM_CONFIGURATION_LOCK";

    public static final int UNLIMITED = -1;

    /**
     * Set by shutdown() before it stops the service, so stop() chooses forceStop over a normal
     * stop.
     */
    private final AtomicBoolean isShuttingDown;

    private volatile MemberInfo.MemberState memberState;

    private volatile String errorMessage;

    private volatile String errorStackTrace;

    private volatile String stateDetails;

    protected final RegistryBasedDeployment deployment;

    //Shortcut to access the global service manager
    protected final ServiceManager serviceManager;

    /**
     * Keyed by each check's name; adding a check with an existing name replaces the earlier one.
     */
    protected final Map<String, MetricHealthCheck> healthChecks;

    /**
     * Assigned by subclasses; getOperationByName, isSupported, getSupportedOperations, start and
     * stop all dereference it, so it must be set before any of them runs.
     */
    protected ImmutableMap<String, ServiceOperation<?>> supportedOperations;

    private final List<ConfigurationChangedListener> configurationChangedListeners;

    private final List<MemberChangedListener> memberChangedListeners;

    /**
     * Replaced on every configuration-changed message so listeners receive both the previous and
     * the freshly opened page.
     */
    private ClipboardPage lastKnownConfiguration;

    /**
     * The construction page itself, reused as the key map for reopening the stored configuration
     * in openConfigurationPage.
     */
    private final StringMap instanceKeys;

    private final String serviceName;

    private final String instanceName;

    private final String nodeClassificationType;

    /**
     * Identity fields are read first because createDeployment and isServiceConfiguredToJoin
     * receive this object and may depend on its names. The initial state is PENDING_JOINING when
     * the service is configured to join, else CLIENT_UNINITIALIZED. The deployment is then told
     * about this node with UNKNOWN.
     */
    public AbstractDsmService(final ClipboardPage configurationPage) {
        serviceName = configurationPage.getString("pxServiceName");
        instanceName = configurationPage.getString("pyInstanceName");
        nodeClassificationType = getNodeClassificationTypeFromConfiguration(configurationPage);
        lastKnownConfiguration = configurationPage;
        instanceKeys = configurationPage;

        serviceManager = ServiceHelper.getManager();

        configurationChangedListeners = Collections.synchronizedList(new ArrayList<>());
        memberChangedListeners = Collections.synchronizedList(new ArrayList<>());

        // createDeployment is overridable and runs during construction, before any subclass field
        // initializers have run.
        deployment = createDeployment();

        isShuttingDown = new AtomicBoolean(false);
        if (ServiceManager.isServiceConfiguredToJoin(this)) {
            memberState = MemberInfo.MemberState.PENDING_JOINING;
        } else {
            memberState = MemberInfo.MemberState.CLIENT_UNINITIALIZED;
        }
        healthChecks = new ConcurrentHashMap<>();

        //init cluster state with instance state
        deployment.updateMemberState(deployment.getThisNode(), MemberInfo.MemberState.UNKNOWN);
    }

    protected RegistryBasedDeployment createDeployment() {
        return ServiceHelper.createRegistryBasedDeployment(this);
    }

    public void addHealthCheck(final MetricHealthCheck healthCheck) {
        healthChecks.put(healthCheck.getName(), healthCheck);
    }

    public Map<String, MetricHealthCheck> getHealthChecks() {
        return this.healthChecks;
    }

    @Override
    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public Optional<String> getNodeClassificationType() {
        return Optional.fromNullable(nodeClassificationType);
    }

    //Whether current node is considered as a part of the service in spite of node list configuration
    //By default node is a part only if it is included in the node list
    public boolean currentNodeIsAlwaysPartOfTheService() {
        return false;
    }

    /**
     * All four fields are overwritten on every call, so omitted details or errors become null. The
     * deployment is updated for this node only when the state actually differs, and it is passed
     * the previous state.
     */
    @Override
    public void updateStateTo(final MemberInfo.MemberState newState, final String stateDetails, final String errorMessage, final String errorStackTrace) {
        final MemberInfo.MemberState oldState = memberState;
        memberState = newState;
        this.stateDetails = stateDetails;
        this.errorMessage = errorMessage;
        this.errorStackTrace = errorStackTrace;

        if (oldState != memberState) {
            MemberInfo thisNode = deployment.getThisNode();
            deployment.updateMemberState(thisNode, oldState);
        }
    }

    /**
     * Specifies if this service is deployed on the current node,
     * based on the server nodes of the service deployment
     *
     * @param configuration the service configuration page
     * @return true if the current node is one of the server nodes of this service
     */
    protected boolean doesCurrentNodeBelongToTheService(final ClipboardPage configuration) {
        // Decides from the deployment's current server nodes; the configuration argument is not
        // consulted here.
        MemberInfo thisNode = getDeployment().getThisNode();
        final boolean nodeBelongsToService = getDeployment().getServerNodes().contains(thisNode);
        log.debug("Current node: %s %s to %s", thisNode, nodeBelongsToService ? "belongs" : "doesn't belong", this);

        return nodeBelongsToService;
    }

    protected boolean isConfiguredToJoin() {
        return ServiceManager.isServiceConfiguredToJoin(this);
    }

    /**
     * Dispatches on message type: a configuration change triggers a local reload, a
     * CallableMessage runs against this service and its result is returned, and anything else goes
     * to the handleMessage hook. Every case other than CallableMessage returns null.
     */
    public final Serializable handleMessageInternal(final Serializable message) {
        if (message instanceof ConfigurationChangedMessage) {
            fireConfigurationChanged();
        } else {
            if (message instanceof CallableMessage) {
                // The cast is unchecked, so the declared result type is not verified at runtime.
                @SuppressWarnings("unchecked") CallableMessage<Serializable> callableMessage = (CallableMessage<Serializable>) message;
                return callableMessage.call(this);
            } else {
                handleMessage(message);
            }
        }
        return null;
    }

    protected void handleMessage(final Serializable message) {
        //do nothing by default.
    }

    /**
     * The order matters: the new page is stored before checkNodeListConfiguration and the
     * listeners run, so code they reach sees the new configuration. Failures are reported through
     * the PRPC runnable with the message below.
     */
    private void fireConfigurationChanged() {
        executeInPrpcContext(new PrpcRunnable<Void>() {
            @Override
            public Void run(final PublicAPI tools) throws Exception {
                final ClipboardPage newConfiguration = openConfigurationPage();
                final ClipboardPage oldConfiguration = lastKnownConfiguration;
                lastKnownConfiguration = newConfiguration;

                checkNodeListConfiguration();

                // A synchronized list must be locked by hand while iterating it; the same lock
                // also blocks listener registration until notification finishes.
                synchronized (configurationChangedListeners) {
                    for (final ConfigurationChangedListener listener : configurationChangedListeners) {
                        listener.configurationChanged(oldConfiguration, newConfiguration);
                    }
                }
                return null;
            }

            @Override
            public String exceptionMessage(final Exception e) {
                return "Unable to update configuration locally";
            }
        });
    }

    @Override
    public final void noteConfigurationChanged() {
        deployment.broadcastToAll(new ConfigurationChangedMessage());
        postNoteConfigurationChanged();
    }

    /**
     * Hook for additional handling right after noteConfigurationChanged() has broadcast the change
     */
    protected void postNoteConfigurationChanged() {
        //Intentionally empty.
    }

    @Override
    public void validateConfiguration(final ClipboardPage configuration) {
        //Do nothing by default
    }

    /**
     * Synchronized so that concurrent configuration messages cannot interleave start and stop
     * decisions. A node that now qualifies as a server while still CLIENT is force-started; a node
     * that no longer qualifies and is in any state other than CLIENT is stopped; all other
     * combinations are left alone.
     */
    private synchronized void checkNodeListConfiguration() {
        final boolean serverNode = currentNodeIsAlwaysPartOfTheService() || doesCurrentNodeBelongToTheService(openConfigurationPage());

        if (serverNode && memberState == MemberInfo.MemberState.CLIENT) {
            start(true);
        } else if (!serverNode && memberState != MemberInfo.MemberState.CLIENT) {
            stop();
        }
    }

    /**
     * Does nothing if no "Start" operation is registered. forceStart selects BootstrapMode.FORCE
     * over DEFAULT, and the bootstrap observable is awaited inside the PRPC context.
     */
    public void start(final boolean forceStart) {
        final StartOperation operation = (StartOperation) getOperationByName("Start");

        if (operation != null) {
            executeInPrpcContext(new PrpcRunnable<Object>() {
                @SuppressWarnings("unchecked")
                @Override
                public Object run(final PublicAPI tools) throws Exception {
                    return operation.bootstrap(forceStart ? StartOperation.BootstrapMode.FORCE : StartOperation.BootstrapMode.DEFAULT, null).await(tools);
                }
            });
        }
    }

    /**
     * Does nothing if no "Stop" operation is registered; during shutdown the forced variant is
     * used.
     */
    public void stop() {
        final StopOperation operation = (StopOperation) getOperationByName("Stop");

        if (operation != null) {
            executeInPrpcContext(new PrpcRunnable<Object>() {
                @SuppressWarnings("unchecked")
                @Override
                public Object run(PublicAPI tools) throws Exception {
                    final DataObservable<Void> stop = isShuttingDown.get() ? operation.forceStop() : operation.stop();
                    return stop.await(tools);
                }
            });
        }
    }

    /**
     * Stops and then starts with force only when the service is configured to join and this member
     * is not leaving or failed to leave, so a leaving member restarts in default mode.
     */
    public void restart() {
        boolean serverMode = ServiceDefinition.ServiceModeResolver.isServiceConfiguredToJoin(this)
                && memberState != MemberInfo.MemberState.LEAVING
                && memberState != MemberInfo.MemberState.LEAVING_FAILED;
        stop();
        start(serverMode);
    }

    /**
     * Opens configuration page
     *
     */
    @Override
    public ClipboardPage openConfigurationPage() {
        return executeInPrpcContext(new PrpcRunnable<ClipboardPage>() {
            @Override
            public ClipboardPage run(PublicAPI tools) throws Exception {
                return tools.getDatabase().open(instanceKeys, false);
            }

            @Override
            public String exceptionMessage(Exception e) {
                return "Cannot open configuration page";
            }
        });
    }

    /**
     * Saving is followed by a cluster-wide change broadcast; a DatabaseException is rethrown
     * unchecked and the broadcast is skipped.
     */
    private void saveConfiguration(final PublicAPI tools, final ClipboardPage configuration) {
        try {
            tools.getDatabase().save(configuration, false, false);
            noteConfigurationChanged();
        } catch (DatabaseException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Order: the flag is set first so stop() forces the stop, then the deployment is shut down,
     * then the subclass cleanUp hook runs.
     */
    void shutdown() {
        isShuttingDown.set(true);
        log.infoForced("Service " + this + " shutdown initiated.");

        stop();
        getDeployment().shutdown();
        cleanUp();
        log.infoForced("Service " + this + " shutdown completed.");
    }

    protected void cleanUp() {
        //Intentionally empty.
    }

    protected String getNodeClassificationTypeFromConfiguration(final ClipboardPage configurationPage) {
        return configurationPage.getStringIfPresent(DsmService.NODE_CLASSIFICATION_TYPE_PROPERTY);
    }

    @Override
    public ServiceDeployment getDeployment() {
        return deployment;
    }

    @Override
    public MemberInfo.MemberState getMemberState() {
        return memberState;
    }

    @Override
    public String getStateDetails() {
        return stateDetails;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    @Override
    public Operation<?>[] getSupportedOperations() {
        Collection<ServiceOperation<?>> values = supportedOperations.values();
        return values.toArray(new Operation[0]);
    }

    @Override
    public <T extends Operation<?>> T getOperationByName(final String operationName) {
        //noinspection unchecked
        return (T) supportedOperations.get(operationName);
    }

    @Override
    public boolean isSupported(final String operationName) {
        return supportedOperations.containsKey(operationName);
    }

    @Override
    public String toString() {
        return getServiceName() + "." + getInstanceName();
    }

    protected <T> T executeInPrpcContext(final PrpcRunnable<T> runnable) {
        return ServiceHelper.executeInPrpcContext(runnable);
    }

    protected boolean executeWithLock(final PublicAPI tools, final OperationWithLock.LockedOperation operation, final String lockName) {
        return ServiceHelper.executeWithLock(tools, operation, lockName);
    }

    public void addConfigurationChangedListener(final ConfigurationChangedListener listener) {
        configurationChangedListeners.add(listener);
    }

    public void addMemberChangedListener(final MemberChangedListener listener) {
        memberChangedListeners.add(listener);
    }

    public void removeMemberChangedListener(final MemberChangedListener listener) {
        memberChangedListeners.remove(listener);
    }

    public ImmutableList<MemberChangedListener> getMemberChangedListeners() {
        return ImmutableList.copyOf(memberChangedListeners);
    }

    @Override
    public MemoryMeterFactory.DsmMemoryMeter getMemoryMeter() {
        return MemoryMeterFactory.getNewDefault();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serviceName, instanceName);
    }

    @Override
    public boolean equals(final Object object) {
        if (object instanceof AbstractDsmService) {
            AbstractDsmService that = (AbstractDsmService) object;
            return Objects.equal(this.serviceName, that.serviceName)
                    && Objects.equal(this.instanceName, that.instanceName);
        }
        return false;
    }

    @Override
    public Optional<DsmService> getInstance(final String instanceName) {
        return getInstanceName().equals(instanceName) ? Optional.of(this) : Optional.absent();
    }

    @Override
    public ImmutableSet<String> getDefaultInstances() {
        return ImmutableSet.of("Default");
    }

    @Override
    public String resolveReplacementNode() {
        return null;
    }

    @Override
    public List<HealthCheck> getHealthMonitorChecks() {
        return Collections.emptyList();
    }

    /**
     * Registered and removed here; getMemberChangedListeners hands out a copy taken at call time.
     */
    public interface MemberChangedListener {
        void memberChanged(final MemberInfo memberInfo, MemberInfo.MemberState newState);
    }

    public interface ConfigurationChangedListener {
        void configurationChanged(final ClipboardPage oldConfiguration, final ClipboardPage newConfiguration);
    }
}
