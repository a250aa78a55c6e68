/*
 * Runs a node's DDS data service. It starts, stops, decommissions and maintains a locally managed
 * Cassandra, or, when an external cluster is configured, only refreshes a client session.
 * Operations registered in the constructor do their work in emitters that share the volatile
 * configuration and management fields with the pulse, configuration and member listeners. A server
 * start builds the configuration, creates the management object, boots Cassandra and enables three
 * recurring jobs that the 10-second pulse drives; stop and decommission disable the jobs and clear
 * management. Configuration changes, stop and the pulse share one reentrant lock, and the pulse
 * skips its run while that lock is held.
 */
package com.lanritec.dsm.dnode.api;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSession;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSessionCache;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo.MemberState;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.prpc.service.operation.DecommissionOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetAdvancedDiagnosticsOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.cassandra.Cassandra;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraConfigurator;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraDeploymentInfo;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraKeyspaceUtils;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraManagement;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraManagement.Mode;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraPasswordUtils;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraSettingsProvider;
import com.lanritec.dsm.dnode.impl.cassandra.DdsLoggingHelper;
import com.lanritec.dsm.dnode.impl.cassandra.InconsistentReplicaDuringStartupException;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.impl.prpc.service.health.GenericHealthCheckFactory;
import com.lanritec.dsm.dnode.metric.MetricHealthCheck;
import com.lanritec.dsm.dnode.metric.healthcheck.disk.DiskState;
import com.lanritec.dsm.dnode.api.prpc.service.NodeReplacementHelper;
import com.lanritec.dsm.dnode.metric.MetricUtils;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own configuration and member listener; both registrations happen in the constructor,
 * so every instance reacts to configuration page changes and member state changes of the
 * deployment.
 */
public class DdsService extends AbstractDsmService implements AbstractDsmService.ConfigurationChangedListener,
        AbstractDsmService.MemberChangedListener {

    public static final String NAME = "DDS";

    private static final Logger log = LoggerFactory.getLogger(DdsService.class);

    /**
     * Cluster-wide lock name taken through the platform lock manager in updateCredentials, so only
     * one process changes the internal Cassandra credentials at a time.
     */
    private static final String DDS_CHANGE_CREDENTIALS_LOCK = "dds:change_credentials";

    /**
     * Cluster-wide lock shared by local decommission and removal of unreachable nodes, so at most
     * one ring change of either kind runs at once.
     */
    private static final String DDS_DECOMMISSION_LOCK = "dds:decommission";

    /**
     * Message payload compared by equals in handleMessage; any other message is ignored there.
     */
    static final String DDS_REPAIR_SYSTEM_AUTH_COMMAND_TYPE = "dds:repair_system_auth";

    static final String DDS_SYSTEM_AUTH_KEYSPACE = "system_auth";

    /**
     * Upper bound for the latch wait in waitForAnyNodePromotionToNormalState; that wait returns
     * after 30 seconds even if no node became NORMAL.
     */
    private static final long NODE_STATE_CHANGE_AWAIT_TIMEOUT_SECONDS = 30;

    /**
     * Null until a start emitter or configurationChanged sets it; the pulse, startCassandra and
     * the start closures read it, and the pulse does nothing while it is null.
     */
    private volatile DdsServiceConfiguration ddsServiceConfiguration = null;

    /**
     * Non-null only between a server start and a stop or decommission; every emitter copies it
     * into a local variable once, so a concurrent stop that clears it does not change the instance
     * used mid-operation.
     */
    private volatile CassandraManagement management = null;

    /**
     * Node-level Cassandra settings: data center, rack, keyspaces, storage file and the switch
     * that decides whether the configuration comes from the database or is rebuilt from these
     * settings.
     */
    private final CassandraSettingsProvider prpc;

    /**
     * Built with an interval of 60000 ms; it receives management and the deployment as method
     * references, so each run sees the current values rather than the null management present at
     * construction.
     */
    private final RecurringOperationInvoker systemAuthReplicationFactorUpdater = new RecurringOperationInvoker(
            TimeUnit.MINUTES.toMillis(1),
            new SystemAuthReplicationFactorUpdater(new KeyspaceConfiguration(DDS_SYSTEM_AUTH_KEYSPACE),
                    this::getCassandraManagement, this::getDeployment));

    /**
     * Interval of 600000 ms; enabled at the end of a server start and disabled by stop and
     * decommission, and the pulse offers it a run each time.
     */
    private final RecurringOperationInvoker metricsLogger = new RecurringOperationInvoker(
            TimeUnit.MINUTES.toMillis(10), new MetricsLogger(this));

    /**
     * Also 600000 ms, but handleMessage can request an immediate run; like the other two invokers
     * it is only driven by the pulse.
     */
    private final RecurringOperationInvoker systemAuthRepair = new RecurringOperationInvoker(
            TimeUnit.MINUTES.toMillis(10), new SystemAuthRepairOperation(new KeyspaceConfiguration(DDS_SYSTEM_AUTH_KEYSPACE),
            this::getCassandraManagement));

    /**
     * Held by configurationChanged and the stop emitter with lock(), and taken by the pulse with
     * tryLock(), so a pulse that finds it held skips its work instead of waiting.
     */
    private final ReentrantLock operationLock = new ReentrantLock();

    /**
     * Starts as an empty list and is replaced with a single generic health check each time the
     * start closure runs; getHealthMonitorChecks returns whatever list is current.
     */
    private final AtomicReference<List<HealthCheck>> ddsHealthChecks = new AtomicReference<>(Collections.emptyList());

    public DdsService(ClipboardPage configurationPage) {
        this(configurationPage, new CassandraSettingsProvider());
    }

    /**
     * The settings provider must be assigned before initializeOperations, because the operations
     * are inner classes whose emitters read it; listeners are registered last.
     */
    DdsService(ClipboardPage configurationPage, CassandraSettingsProvider prpc) {
        super(configurationPage);
        this.prpc = prpc;
        initializeOperations();
        initializeListeners();
    }

    @Override
    public ServiceDeployment getDeployment() {
        // Each call wraps the base deployment in a new DdsServiceDeployment; getDataCenter and
        // getRack cast the result to that type, which holds because of this override.
        return new DdsServiceDeployment(this, super.getDeployment());
    }

    private void initializeOperations() {
        // Maps operation names to instances; the Guava builder fails on a duplicate key, so each
        // name can be registered only once.
        ImmutableMap.Builder<String, ServiceOperation<?>> builder = ImmutableMap.builder();
        builder.put("Start", new DdsStartOperation(this));
        builder.put("Stop", new DdsStopOperation(this));
        builder.put(DdsRepairOperation.NAME, new DdsRepairOperation());
        builder.put(DdsCompactOperation.NAME, new DdsCompactOperation());
        builder.put(DdsCleanupOperation.NAME, new DdsCleanupOperation());
        // Decommission, Monitoring and AdvancedDiagnostics get a null member here, which their
        // code treats as this node (for example forThisNode returns member == null).
        builder.put("Decommission", new DdsDecommissionOperation(this, null));
        builder.put("Monitoring", new DdsGetMonitoringOperation(null));
        builder.put("AdvancedDiagnostics", new DdsGetAdvancedDiagnosticsOperation(null));
        builder.put("Pulse", new DDSPulseOperation());
        supportedOperations = builder.build();
    }

    public CassandraManagement getCassandraManagement() {
        return management;
    }

    private void initializeListeners() {
        addConfigurationChangedListener(this);
        addMemberChangedListener(this);
    }

    @Override
    public String getServiceName() {
        return NAME;
    }

    @Override
    public Optional<String> getNodeClassificationType() {
        return Optional.of(getServiceName());
    }

    /**
     * Returns the current DDS configuration, or builds one from the configuration page updated with the PRPC
     * settings if none is set yet.
     *
     * @return DDS service configuration
     */
    public DdsServiceConfiguration getConfiguration() {
        // When no configuration is stored yet, each call builds a new one from the page; nothing
        // is cached here, so two calls return different objects until a start or configuration
        // change sets the field.
        return (ddsServiceConfiguration == null)
                ? updateFromPrpcSettings(new DdsServiceConfiguration(openConfigurationPage()))
                : ddsServiceConfiguration;
    }

    @Override
    public String resolveReplacementNode() {
        // Reads the node id that the server start writes to the same default storage file after
        // Cassandra is up.
        return NodeReplacementHelper.readPrpcNodeId(prpc.getDefaultStorageFile());
    }

    @Override
    protected void cleanUp() {
        super.cleanUp();
        log.debug("DDS service clean up");
        // Drops all cached sessions after the base clean up, so a later getSession call cannot
        // return a session from before the clean up.
        CassandraSessionCache.getInstance().invalidate();
    }

    /**
     * @param member   New member info for the node that has changed state
     * @param oldState Previous member state for the node that has changed state
     */
    @Override
    public void memberChanged(MemberInfo member, MemberState oldState) {
        // Both checks below run for every change, and more than one can apply to the same event.
        log.info("DDS service node [{}] changed state from [{}] to [{}]", member.getPrpcId(), oldState, member.getState());
        if (lastNodeDecommissioned(member, oldState)) {
            log.debug("Last cluster node decommissioned. Invalidating session.");
            // Invalidation is skipped if this node itself is still a functional server, because
            // the helper only looks for nodes other than this one.
            invalidateSessionCacheIfNoOtherNormalNodes();
        }
        if (firstNodeStartedElsewhere(member, oldState)) {
            log.debug("First node in cluster started. Refresh session cache.");
            // Uses a configuration built from the settings, not the page; when database-stored
            // configuration is enabled updateFromPrpcSettings leaves it as constructed.
            CassandraSessionCache.getInstance().refresh(updateFromPrpcSettings(new DdsServiceConfiguration()));
        }
    }

    /**
     * Checks whether the last DDS server node on this deployment has been decommissioned.
     */
    private boolean lastNodeDecommissioned(MemberInfo member, MemberState oldState) {
        // True when the member is no longer in server mode, was a server before (its old state was
        // neither CLIENT nor CLIENT_UNINITIALIZED) and the deployment has no functional server
        // node left.
        return !member.isServerMode() && oldState != MemberState.CLIENT && oldState != MemberState.CLIENT_UNINITIALIZED
                && getDeployment().getFunctionalServerNodes().isEmpty();
    }

    /**
     * Checks whether another node has just become the first normal DDS node in this deployment,
     * so that the session can be refreshed in case it is stuck because DDS was not available earlier.
     */
    private boolean firstNodeStartedElsewhere(MemberInfo member, MemberState oldState) {
        // Example: this node A and another node B, B moves from JOINING to NORMAL in server mode;
        // the functional nodes are {B}, removing B leaves an empty set, so the result is true and
        // the session cache is refreshed.
        return member.isServerMode() && member.getState() == MemberState.NORMAL && oldState != MemberState.NORMAL
                && !getDeployment().getThisNode().equals(member) && noOtherNormalNodes(member);
    }

    /**
     * DDS configuration has two sources - it can come from the database directly or it can be reconstructed
     * from PRPC settings at runtime.  This method takes a DDS configuration object and rebuilds the state
     * to make it match the PRPC settings. Updates only happen when DDS configuration is not saved into
     * the database.
     *
     * @param configuration DDS configuration to be updated
     * @return same configuration object with internal state updated with PRPC settings values
     */
    private DdsServiceConfiguration updateFromPrpcSettings(DdsServiceConfiguration configuration) {
        // With database-stored configuration enabled the configuration is returned unchanged;
        // otherwise it is overwritten from the settings, including whether this node joins.
        if (!prpc.isSaveDdsConfigurationEnabled()) {
            log.debug("DDS service configuration updated from PRPC settings");
            configuration.updateConfiguration(isConfiguredToJoin());
        }
        return configuration;
    }

    /**
     * Stop the managed Cassandra instance if DDS configuration is changed from internal to external cluster.
     * <br>
     * Start the managed Cassandra instance if DDS configuration is changed from external to internal cluster.
     *
     * @param oldConfiguration Old DDS configuration.
     * @param newConfiguration New DDS configuration.
     */
    @Override
    public void configurationChanged(ClipboardPage oldConfiguration, ClipboardPage newConfiguration) {
        log.info("DDS Service received ConfigurationChangedEvent");
        // Nodes that rebuild their configuration from the settings ignore page changes entirely,
        // so ddsServiceConfiguration is not touched on them.
        if (!prpc.isSaveDdsConfigurationEnabled()) {
            log.debug("This node does not use DDS configuration from the database");
            return;
        }
        try {
            // Holding the operation lock makes the pulse skip while Cassandra is being stopped or
            // started for the new configuration.
            operationLock.lock();
            DdsServiceConfiguration oldServiceConfiguration = new DdsServiceConfiguration(oldConfiguration);
            DdsServiceConfiguration newServiceConfiguration = new DdsServiceConfiguration(newConfiguration);
            // Only changes that need a new connection go further; other page edits leave the
            // stored configuration and the session cache as they are.
            if (DDSConfigurationUpdateHelper.updateRequiresNewConnection(oldServiceConfiguration,
                    newServiceConfiguration)) {
                log.info("DDS Service configuration has been modified");
                // Stored before any stop or start, because startCassandra reads
                // ddsServiceConfiguration and must see the new deployment info.
                ddsServiceConfiguration = newServiceConfiguration;
                try {
                    // Only a switch between internal and external cluster stops or starts
                    // Cassandra; other connection-relevant changes only lead to the session
                    // refresh below.
                    if (oldServiceConfiguration.isClusterExternal() != newServiceConfiguration.isClusterExternal()) {
                        // External cluster enabled
                        if (newServiceConfiguration.isClusterExternal()) {
                            // Shuts down without draining, and only when the node is JOINING or
                            // NORMAL; in other states there is no running instance to stop.
                            MemberInfo.MemberState state = getMemberState();
                            // Stop the managed Cassandra instance if there is an up and running node
                            if (state == MemberState.JOINING || state == MemberState.NORMAL) {
                                shutdownCassandra(false);
                            }
                        }
                        // External cluster disabled
                        else {
                            ((StartOperation) getOperationByName("Start"))
                                    .bootstrap(StartOperation.BootstrapMode.DEFAULT, null)
                                    .await(ThreadContainer.get().getPublicAPI());
                        }
                    }
                } finally {
                    // In finally so the session cache follows the new page even when the stop or
                    // start above throws.
                    CassandraSessionCache.getInstance().refresh(new DdsServiceConfiguration(newConfiguration));
                }
            } else {
                log.info("DDS Service has not been modified.");
            }
        } finally {
            operationLock.unlock();
        }
    }

    public void updateCredentials(DdsServiceConfiguration newServiceConfiguration) {
        // Uses the same fallback as getConfiguration: the stored configuration, or one rebuilt
        // from the page and settings.
        DdsServiceConfiguration oldServiceConfiguration = getConfiguration();
        // Credentials are only changed inside a managed cluster: nothing happens when either
        // configuration points to an external cluster or the deployment has no server nodes.
        if (oldServiceConfiguration.isClusterExternal() || newServiceConfiguration.isClusterExternal() || getDeployment().getServerNodes().isEmpty()) {
            return;
        }
        log.info("Will change credentials in internal Cassandra");

        LockManager lockManager = ThreadContainer.get().getPublicAPI().getDatabase().getLockManager();
        try {
			StringMap lockInfo = new HashStringMap();
			lockInfo.put("TimeOut_ClassLevel", "5");
			// A result of 1 means the lock was acquired and -1 that another process holds it; any
			// other value falls through without a change or a log line.
			int lock = lockManager.acquireLock(DDS_CHANGE_CREDENTIALS_LOCK, false, lockInfo);
			if (lock == 1) {
				try {
					CassandraPasswordUtils.getInstance().changeCassandraCredentials(oldServiceConfiguration, newServiceConfiguration);
				} finally {
					// Unlocked in finally so a failed credential change does not leave the
					// cluster-wide lock held.
					lockManager.unlock(DDS_CHANGE_CREDENTIALS_LOCK, false);
				}
			} else if (lock == -1) {
				log.info("DDS service change credentials lock is held by another process.");
			}
		} catch (DatabaseException e) {
			log.error("Unable to obtain lock for DDS service credentials change", e);
		}
    }

    private void startCassandra() {
        log.info("Starting managed Cassandra instance");
        // Start time in milliseconds, used only for the duration logged after a successful start.
        long timer = System.currentTimeMillis();
        try {
            CassandraDeploymentInfo cassandraDeploymentInfo = ddsServiceConfiguration.getCassandraDeploymentInfo();
            // Boots Cassandra through the current management object, with settings generated for
            // the desired version taken from the deployment info; management must already be set
            // when this runs.
            new Cassandra(management, prpc).bootstrap(
                    new CassandraConfigurator(this, prpc).getConfiguration(cassandraDeploymentInfo.getDesiredVersion()),
                    cassandraDeploymentInfo);
        } catch (InconsistentReplicaDuringStartupException e) {
            //attempt a restart to recover from inconsistent replicas
            if (prpc.allowBootstrapWithInconsistentReplica()) {
                //when prpc is already set and DDS is still unable to start,
                //fail and do not attempt to restart
                throw new DNodeException("Cannot bootstrap cassandra after trying to fix potential inconsistent replicas", e);
            }
            recoverFromInconsistentReplicaFailure();
            // The retry has already done the invalidation and logged its own start time, so the
            // outer call ends here.
            return;
        }
        // After a start, cached sessions are dropped only when no other node is functional, as
        // those sessions could not have reached a running cluster.
        invalidateSessionCacheIfNoOtherNormalNodes();
        if (log.isInfoEnabled()) {
            log.info("Cassandra instance started in " + (System.currentTimeMillis() - timer) + " ms");
        }
    }

    /**
     * Updates PRPC settings for bootstrap and attempts restart
     * PRPC settings for bootstrap is unset after first try. If second try fails, second invocation will
     * throw {@link DNodeException}
     */
    private void recoverFromInconsistentReplicaFailure() {
        // Re-reports the current state with the message "Restarting" while the retry runs.
        updateStateTo(getMemberState(), "Restarting");
        //shutdown before trying to start Cassandra once again
        shutdownCassandra(false);
        // Set before the nested startCassandra so that call throws instead of retrying again, and
        // reset in finally so the next start behaves normally even if this one fails.
        prpc.setBootstrapWithInconsistentReplica(true);
        try {
            startCassandra();
        } finally {
            prpc.setBootstrapWithInconsistentReplica(false);
        }
        // Re-reports the state after the retry; if the retry throws, this line is not reached.
        updateStateTo(getMemberState());
    }

    /**
     * Draining the daemon will prevent the node from missing writes.
     * When a node is drained, Cassandra flushes its memtables and shuts down all the services of DDS so that
     * when it is restarted, no commitlog replay is necessary.
     */
    private void shutdownCassandra(boolean drainBeforeShutdown) {
        // Does nothing while management is null, that is before a server start or after stop or
        // decommission.
        if (management != null) {
            // Invalidated before the daemon stops, so a session that only reached this node is not
            // handed out again after shutdown.
            invalidateSessionCacheIfNoOtherNormalNodes();
            if (drainBeforeShutdown) {
                log.info("Draining Cassandra instance");
                management.drain();
            }
            log.info("Shutting down managed Cassandra instance");
            management.stopDeamon();
            log.info("Cassandra instance shutdown");
        }
    }

    /**
     * Any Throwable is caught and logged, so a failing deployment lookup does not abort the start,
     * shutdown or decommission that calls this.
     */
    private void invalidateSessionCacheIfNoOtherNormalNodes() {
        try {
            if (noOtherNormalNodes(getDeployment().getThisNode())) {
                CassandraSessionCache.getInstance().invalidate();
            }
        } catch (Throwable t) {
            log.error("Exception caught during session invalidation", t);
        }
    }

    private boolean noOtherNormalNodes(MemberInfo member) {
        // Copied into a new HashSet so removing the member does not alter the deployment's own
        // collection; the removal relies on MemberInfo equality.
        Set<MemberInfo> functionalNodes = new HashSet<>(getDeployment().getFunctionalServerNodes());
        functionalNodes.remove(member);
        // True when the given member is the only functional server node or there is none at all.
        return functionalNodes.isEmpty();
    }



    /**
     * Goes through the shared cache singleton; per the cache's method names, this call and
     * getStartupSession differ in whether they await the DDS service.
     */
    public CassandraSession getSession() {
        return CassandraSessionCache.getInstance().getSession();
    }

    private CassandraSession getStartupSession() {
        // Used for keyspace creation during the server start.
        return CassandraSessionCache.getInstance().getSessionWithoutAwaitingDdsService();
    }

    @Override
    protected void handleMessage(Serializable message) {
        // The constant is on the left, so a null message gives false rather than an exception.
        if (DDS_REPAIR_SYSTEM_AUTH_COMMAND_TYPE.equals(message)) {
            log.info("Received command to repair the system auth keyspace. Will attempt repair on next pulse operation");
            // Only flags the repair job; the run itself happens when the pulse next calls
            // invokeIfNeeded.
            systemAuthRepair.requestImmediateInvocation();
        }
    }

    public String getDataCenter() {
        // The node setting wins; the deployment's data center is used only when the setting is
        // null.
        String dataCenter = prpc.getCassandraDataCenter();
        if (dataCenter == null) {
            dataCenter = ((DdsServiceDeployment) getDeployment()).getCassandraDataCenter();
        }
        return dataCenter;
    }

    public String getRack() {
        // Same rule as getDataCenter: node setting first, deployment value when the setting is
        // null.
        String rack = prpc.getCassandraRack();
        if (rack == null) {
            rack = ((DdsServiceDeployment) getDeployment()).getCassandraRack();
        }
        return rack;
    }

    public void waitForServiceToBeAvailable(long timeoutWaitingInSeconds) throws DdsServiceUnavailableException {
        // The same value is passed twice: the first counts down by one per second, the second is
        // kept only for the exception message.
        waitForServiceToBeAvailableInternal(timeoutWaitingInSeconds, timeoutWaitingInSeconds);

    }

    @Override
    public List<HealthCheck> getHealthMonitorChecks() {
        return ddsHealthChecks.get();
    }

    @Override
    protected boolean doesCurrentNodeBelongToTheService(ClipboardPage configuration) {
        if (configuration == null) {
            // A null argument means the stored configuration page is read instead.
            configuration = openConfigurationPage();
        }
        // A node never belongs to the service while the page flags an external Cassandra cluster,
        // whatever the base class would decide.
        return !configuration.getBoolean("pyExternalCassandraCluster") && super.doesCurrentNodeBelongToTheService(configuration);
    }

    /**
     * Checks if there are any unreachable hosts from driver
     * @return true if any host is unreachable, false if session is not available or all hosts are reachable
     */
    public boolean hasUnreachableHostsFromDriver() {
        try {
            // Reads host state from the driver's cluster metadata; a single host that is not up
            // makes the result true.
            return getSession().getCluster().getMetadata().getAllHosts().stream().anyMatch(host -> !host.isUp());
        } catch (Exception e) {
            // Any exception, including one from getSession itself, gives false, so false does not
            // prove that every host is up.
            log.debug("Cannot check if there are any unreachable nodes, session not available", e);
            return false;
        }
    }

    private void waitForServiceToBeAvailableInternal(long currentTimeoutWaitingInSeconds, long originalTimeoutWaitingInSeconds) throws DdsServiceUnavailableException {
        ServiceDeployment deployment = getDeployment();
        // Example with 3 seconds: calls with 3, 2 and 1 each sleep one second and recurse; the
        // call with 0 throws "after waiting 3 seconds", after four checks and three sleeps.
        if (!isAnyNodeJoiningOrNormal(deployment)) {
            if (log.isDebugEnabled()) {
                log.debug("No joining dds nodes, awaiting. " + currentTimeoutWaitingInSeconds + " seconds left.");
            }

            if (currentTimeoutWaitingInSeconds <= 0) {
                throw new DdsServiceUnavailableException("No functional DDS nodes available after waiting " + originalTimeoutWaitingInSeconds + " seconds");
            }
            // An interrupt during the sleep ends the wait without an exception; waitSecond has
            // restored the interrupt flag.
            if (!waitSecond()) {
                return;
            }
            waitForServiceToBeAvailableInternal(currentTimeoutWaitingInSeconds - 1, originalTimeoutWaitingInSeconds);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Found joining dds node");
            }
            // A node in JOINING or NORMAL was found, so this waits up to 30 seconds for one to be
            // NORMAL and returns either way.
            waitForAnyNodePromotionToNormalState(deployment);
        }
    }

    private void waitForAnyNodePromotionToNormalState(ServiceDeployment deployment) {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch has a count of 1, so the first transition into NORMAL releases the wait.
        MemberChangedListener listener = createMemberPromotionListener(latch);
        try {
            // Registered before the functional-node check, so a promotion that happens between the
            // check and the await still counts down the latch.
            addMemberChangedListener(listener);
            if (!deployment.getFunctionalServerNodes().isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("Found Dds node already in normal state.");
                }
                return;
            }
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Awaiting for dds node to promote from joining to normal state");
                }
                // The boolean result of await is ignored; a timeout returns like a promotion does.
                latch.await(NODE_STATE_CHANGE_AWAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Interrupted while waiting for dds node's promotion from joining to normal state", e);
                }
                Thread.currentThread().interrupt();
            }
        } finally {
            // Removed in finally on every path, including the early return, so these one-shot
            // listeners do not accumulate.
            removeMemberChangedListener(listener);
        }
    }

    private MemberChangedListener createMemberPromotionListener(CountDownLatch latch) {
        return (member, oldState) -> {
            // Fires for any transition from a state other than NORMAL into NORMAL, not only from
            // JOINING as the log text says.
            if (MemberState.NORMAL != oldState && MemberState.NORMAL == member.getState()) {
                latch.countDown();
                if (log.isDebugEnabled()) {
                    log.debug("Dds node state has just changed from 'JOINING' to 'NORMAL' ");
                }
            }
        };
    }

    private static boolean waitSecond() {
        try {
            // One second per step; waitForServiceToBeAvailableInternal counts one unit of its
            // timeout for each call.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Interrupted while waiting for any joining dds node", e);
            }
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    private static boolean isAnyNodeJoiningOrNormal(ServiceDeployment deployment) {
        // The fully qualified java.util.Optional is needed because the Guava Optional is imported
        // under the same simple name.
        java.util.Optional<MemberInfo> joining = deployment.getServerNodes().stream().filter(m -> (m.getState() == MemberState.JOINING || m.getState() == MemberState.NORMAL)).findAny();
        return joining.isPresent();
    }

    // Accessors used by the operation closures
    static boolean access$700(DdsService x0) {
        return x0.isConfiguredToJoin();
    }

    static boolean access$800(DdsService x0, PublicAPI x1, OperationWithLock.LockedOperation x2, String x3) {
        return x0.executeWithLock(x1, x2, x3);
    }

    static AtomicReference access$1300(DdsService x0) {
        return x0.ddsHealthChecks;
    }

    /**
     * Sets the stored configuration and returns the same value, so a caller can assign and use it
     * in one expression.
     */
    static DdsServiceConfiguration access$1402(DdsService x0, DdsServiceConfiguration x1) {
        x0.ddsServiceConfiguration = x1;
        return x1;
    }

    static DdsServiceConfiguration access$1500(DdsService x0, DdsServiceConfiguration x1) {
        return x0.updateFromPrpcSettings(x1);
    }

    static void access$1600(DdsService x0) {
        x0.startCassandra();
    }

    static CassandraSession access$2000(DdsService x0) {
        return x0.getStartupSession();
    }

    static boolean access$2200(DdsService x0, PublicAPI x1, OperationWithLock.LockedOperation x2, String x3) {
        return x0.executeWithLock(x1, x2, x3);
    }

    static void access$2700(DdsService x0) {
        x0.invalidateSessionCacheIfNoOtherNormalNodes();
    }

    static boolean access$2800(DdsService x0, PublicAPI x1, OperationWithLock.LockedOperation x2, String x3) {
        return x0.executeWithLock(x1, x2, x3);
    }

    static boolean access$3100(DdsService x0, PublicAPI x1, OperationWithLock.LockedOperation x2, String x3) {
        return x0.executeWithLock(x1, x2, x3);
    }

    /**
     * Thrown by waitForServiceToBeAvailable when the timeout reaches zero without any joining or
     * normal server node.
     */
    private static class DdsServiceUnavailableException extends Exception {
        private DdsServiceUnavailableException(String message) {
            super(message);
        }
    }

    private class DDSPulseOperation extends PulseOperation {

        @Override
        public DataObservable<Void> pulse() {
            return DataObservables.<Void>create((tools, subscriber) -> {
                // tryLock rather than lock: when configurationChanged or stop holds the lock, this
                // pulse only completes and logs.
                if (operationLock.tryLock()) {
                    try {
                        // Runs before the state checks, so logging settings are updated on client
                        // nodes and external-cluster nodes too.
                        DdsLoggingHelper.getInstance().updateLogging(prpc);

                        MemberState state = getMemberState();
                        // do not check state, if there is client node or external cluster instance configured
                        if (state == MemberState.CLIENT || ddsServiceConfiguration == null ||
                                ddsServiceConfiguration.isClusterExternal())
                            return;
                        log.trace("Executing DDS pulse operation");
                        updateStateFromManagement(state);
                        metricsLogger.invokeIfNeeded(tools);
                        // A false result only means the updater did not run on this pulse; it is
                        // logged at trace level and the pulse goes on.
                        if (!systemAuthReplicationFactorUpdater.invokeIfNeeded(tools)) {
                            log.trace("system_auth replication factor check is skipped");
                        }
                        systemAuthRepair.invokeIfNeeded(tools);
                    } catch (Throwable t) {
                        // Any failure is logged and swallowed, so the pulse still completes and
                        // the next pulse runs as usual.
                        log.warn("Error while executing DDS pulse operation. Will try again on next pulse", t);
                    } finally {
                        log.trace("Finished executing DDS pulse operation");
                        subscriber.onCompleted(tools);
                        // Unlocked after completing the subscriber; both are in finally, so no
                        // path leaves the lock held.
                        operationLock.unlock();
                    }
                } else {
                    log.info("Pulse operation requested with already running operation. Not performing pulse");
                    subscriber.onCompleted(tools);
                }
            });
        }

        private void updateStateFromManagement(MemberState state) {
            // Repeats the pulse checks and also needs management, which is null before a server
            // start and after stop or decommission.
            if (state == MemberState.CLIENT || management == null || ddsServiceConfiguration == null ||
                    ddsServiceConfiguration.isClusterExternal()) {
            	return;
            }

            Mode mode = management.getOperationMode();
            // A NOT_RUNNING daemon marks the node STOPPED, except after a failed join, so that
            // JOINING_FAILED is kept.
            if (mode == Mode.NOT_RUNNING && state != MemberState.JOINING_FAILED) {
            	updateStateTo(MemberState.STOPPED, "DDS process has terminated");
            }
        }

        @Override
        public long getPulseInterval() {
            // Pulses every 10000 ms; the recurring invokers with intervals of one or ten minutes
            // are offered a run on each pulse.
            return TimeUnit.SECONDS.toMillis(10);
        }

        @Override
        public boolean shouldPulseForState(MemberState state) {
            // STOPPED is added to the base states, so a stopped node keeps pulsing and the pulse
            // can keep checking its state.
            return state == MemberState.STOPPED || super.shouldPulseForState(state);
        }
    }

    private class DdsGetAdvancedDiagnosticsOperation extends GetAdvancedDiagnosticsOperation {

        public DdsGetAdvancedDiagnosticsOperation(MemberInfo member) {
            super(DdsService.this, member);
        }

        @Override
        public DataObservable<String> getAdvancedDiagnostics() {
            return DataObservables.create(new DdsServiceDdsGetAdvancedDiagnosticsOperationClosure(this));
        }

        private boolean forThisNode() {
            // The instance registered at construction has a null member and stands for this node;
            // instances built for other nodes report no local instance.
            return member == null;
        }

        @Override
        protected NodeAwareServiceOperation<String> newUnreachableInstance(MemberInfo node) {
            return new DdsGetAdvancedDiagnosticsOperation(node);
        }
    }

    private class DdsGetMonitoringOperation extends GetMonitoringOperation {

        /**
         * Clipboard class of the page created for monitoring results.
         */
        private static final String MONITORING_CLASS = "Embed-Decision-Service-Monitoring-DDS";

        public DdsGetMonitoringOperation(MemberInfo member) {
            super(DdsService.this, member);
        }

        @Override
        @SuppressWarnings("squid:S2095")
        protected ClipboardPage getMonitoringPage(PublicAPI tools) {
            ClipboardPage clipboardPage = tools.createPage(MONITORING_CLASS, "");
            // Metrics are added only for the local instance (null member) and only while the node
            // is NORMAL or JOINING; otherwise the page stays empty.
            if (member == null && (getMemberState() == MemberState.NORMAL || getMemberState() == MemberState.JOINING)) {
                MetricUtils.addMetricToPage(
                        tools,
                        clipboardPage, management.getMonitoringMetrics(), healthChecks);
            }
            return clipboardPage;
        }

        @Override
        protected NodeAwareServiceOperation<Monitoring> newUnreachableInstance(MemberInfo node) {
            return new DdsGetMonitoringOperation(node);
        }
    }

    private class DdsDecommissionOperation extends DecommissionOperation {

        private DdsDecommissionOperation(AbstractDsmService service, MemberInfo member) {
            super(service, member);
        }

        @Override
        protected boolean isReachable(MemberInfo info) {
            // A member in STOPPED counts as not reachable here, even when the base check finds it
            // reachable.
            return super.isReachable(info) && info.getState() != MemberInfo.MemberState.STOPPED;
        }

        @Override
        protected DataObservable<Void> decommissionLocal() {
            return DataObservables.create(new DdsServiceDdsDecommissionOperationClosure(this));
        }

        @Override
        protected DataObservable<Void> decommissionUnreachable(final MemberInfo member) {
            // Removes the given member through this node's running Cassandra.
            return DataObservables.create(new DdsServiceDdsDecommissionOperationClosure2(this, member));
        }

        @Override
        protected NodeAwareServiceOperation<Void> newUnreachableInstance(MemberInfo node) {
            return new DdsDecommissionOperation(service, node);
        }

        @Override
        public boolean isAvailable(Set<MemberInfo> clusterState) {
            // Unavailable while any member is leaving, joining or pending a join; an empty cluster
            // state gives true.
            EnumSet<MemberState> unavailableStates = EnumSet.of(MemberInfo.MemberState.LEAVING,
                    MemberInfo.MemberState.JOINING, MemberInfo.MemberState.PENDING_JOINING);
            for (MemberInfo member : clusterState) {
                if (unavailableStates.contains(member.getState())) {
                    return false;
                }
            }
            return true;
        }
    }

    private class DdsRepairOperation extends ServiceOperation<Void> {

        private static final String NAME = "Repair";

        private DdsRepairOperation() {
            super(NAME);
        }

        @Override
        public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage,
                                            ClipboardPage param) {
            return repair();
        }

        @ManagedOperation
        public DataObservable<Void> repair() {
            return DataObservables.create(new DdsServiceDdsRepairOperationClosure(this));
        }

        @Override
        public boolean isAvailable(MemberState state) {
            // Repair is offered only on a node in NORMAL state.
            return state == MemberState.NORMAL;
        }

        @Override
        public boolean isAvailable(Set<MemberInfo> clusterState) {
            // Any LEAVING or JOINING member blocks the repair; PENDING_JOINING does not, unlike in
            // decommission.
            for (MemberInfo member : clusterState) {
                if (member.getState() == MemberInfo.MemberState.LEAVING || member
                        .getState() == MemberInfo.MemberState.JOINING) {
                    return false;
                }
            }
            return true;
        }
    }

    private class DdsCleanupOperation extends ServiceOperation<Void> {

        /**
         * Registered under this name, so callers address the operation as "Clean up".
         */
        private static final String NAME = "Clean up";

        private DdsCleanupOperation() {
            super(NAME);
        }

        @Override
        public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage,
                                            ClipboardPage param) {
            return cleanup();
        }

        @ManagedOperation
        public DataObservable<Void> cleanup() {
            return DataObservables.create(new DdsServiceDdsCleanupOperationClosure(this));
        }

        @Override
        public boolean isAvailable(MemberState state) {
            // Offered only on a node in NORMAL state, like repair and compaction.
            return state == MemberState.NORMAL;
        }

        @Override
        public boolean isAvailable(Set<MemberInfo> clusterState) {
            // Blocked while any member is LEAVING or JOINING; an empty set gives true.
            for (MemberInfo member : clusterState) {
                if (member.getState() == MemberInfo.MemberState.LEAVING || member
                        .getState() == MemberInfo.MemberState.JOINING) {
                    return false;
                }
            }
            return true;
        }
    }

    private class DdsCompactOperation extends ServiceOperation<Void> {

        private static final String NAME = "Compact";

        private DdsCompactOperation() {
            super(NAME);
        }

        @Override
        public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage,
                                            ClipboardPage param) {
            return compact();
        }

        @ManagedOperation
        public DataObservable<Void> compact() {
            return DataObservables.create(new DdsServiceDdsCompactOperationClosure(this));
        }

        @Override
        public boolean isAvailable(MemberState state) {
            // Offered only on a node in NORMAL state.
            return state == MemberState.NORMAL;
        }

        @Override
        public boolean isAvailable(Set<MemberInfo> clusterState) {
            // Same rule as repair and cleanup: any LEAVING or JOINING member makes the operation
            // unavailable.
            for (MemberInfo member : clusterState) {
                if (member.getState() == MemberInfo.MemberState.LEAVING || member
                        .getState() == MemberInfo.MemberState.JOINING) {
                    return false;
                }
            }
            return true;
        }
    }

    private class DdsStopOperation extends StopOperation {
        private DdsStopOperation(AbstractDsmService service) {
            super(service);
        }

        @Override
        public DataObservable<Void> stop(final boolean clientMode) {
            return DataObservables.create(new DataEmitter<Void>() {
                @Override
                public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) {
                    log.info("DDS service stop operation requested with client mode [{}]", clientMode);
                    // In client mode there is no managed instance to stop, so only the subscriber
                    // is completed.
                    if (!clientMode) {
                        try {
                            operationLock.lock();
                            // Drains first so memtables are flushed before the daemon stops.
                            shutdownCassandra(true);
                        } finally {
                            // In finally so the recurring jobs stop and management is cleared even
                            // when drain or stop throws; this runs while the operation lock is
                            // still held.
                            systemAuthRepair.setEnabled(false);
                            systemAuthReplicationFactorUpdater.setEnabled(false);
                            metricsLogger.setEnabled(false);
                            management = null;
                            operationLock.unlock();
                        }
                    }
                    subscriber.onCompleted(tools);
                }
            });
        }
    }

    private class DdsStartOperation extends StartOperation {

        private DdsStartOperation(AbstractDsmService service) {
            super(service);
        }

        @Override
        public DataObservable<Void> bootstrap(BootstrapMode mode, String replacement) {
            // The base bootstrap is built here but only awaited in the closure for an internal
            // cluster; for an external cluster the client start runs instead.
            final DataObservable<Void> baseBootstrap = super.bootstrap(mode, replacement);
            return DataObservables.create(new DdsServiceDdsStartOperationClosure(this, baseBootstrap));
        }

        @Override
        public DataObservable<Void> startServer(String replacesNode) {
            return DataObservables.create(new DdsServiceDdsStartOperationClosure2(this));
        }

        private void createKeyspaces(CassandraSession session) {
            CassandraKeyspaceUtils cassandraKeyspaceUtils = CassandraKeyspaceUtils.getInstance();
            // Every default keyspace from the settings is created if missing, each through the
            // keyspace utilities' locked creation, using the configured data centers and this
            // node's data center.
            Map<String, DdsKeyspace> keyspaces = prpc.getDefaultKeyspaces();
            String dataCenter = getDataCenter();
            PublicAPI tools = ThreadContainer.get().getPublicAPI();

            for (DdsKeyspace keyspace : keyspaces.values()) {
                cassandraKeyspaceUtils.createKeyspaceIfNotExistsWithLock(session, tools, keyspace, prpc.getCassandraDataCenters(), dataCenter);
            }
        }

        @Override
        public DataObservable<Void> startClient() {
            return DataObservables.create(new DdsServiceDdsStartOperationClosure3(this));
        }

        @Override
        protected boolean allowParallelStartup() {
            // Returns false for parallel startup, and blocksPlatformStartup below also returns
            // false.
            return false;
        }

        @Override
        public boolean blocksPlatformStartup() {
            return false;
        }
    }

    /**
     * The advanced diagnostics of the local Cassandra: its operation mode, schema version, the
     * nodes of its ring and all the metrics its JMX reports. A node without a running Cassandra
     * reports that instead.
     */
    private class DdsServiceDdsGetAdvancedDiagnosticsOperationClosure implements DataEmitter<String> {

        private final DdsGetAdvancedDiagnosticsOperation operation;

        DdsServiceDdsGetAdvancedDiagnosticsOperationClosure(DdsGetAdvancedDiagnosticsOperation operation) {
            this.operation = operation;
        }

        @Override
        public void emit(PublicAPI tools, DataSubscriber<String> subscriber) throws Throwable {
            // Read once, so a concurrent stop clearing management does not change the instance
            // used below.
            CassandraManagement localManagement = management;
            StringBuilder diagnostics = new StringBuilder();
            // A copy created for another node, or a node without management, reports only that
            // there is no managed instance.
            if (!operation.forThisNode() || localManagement == null) {
                diagnostics.append("No managed Cassandra instance on this node");
            } else {
                diagnostics.append("Operation mode: ").append(localManagement.getOperationMode()).append('\n');
                // Only schema and ring queries are guarded: their failure is written into the
                // text, while failures of the operation mode or metrics calls propagate from emit.
                try {
                    diagnostics.append("Schema version: ").append(localManagement.getSchemaVersion()).append('\n');
                    diagnostics.append("Live nodes: ").append(localManagement.getLiveNodes()).append('\n');
                    diagnostics.append("Unreachable nodes: ").append(localManagement.getUnreachableNodes()).append('\n');
                } catch (Exception e) {
                    diagnostics.append("Ring information unavailable: ").append(e.getMessage()).append('\n');
                }
                diagnostics.append("Metrics: ").append(localManagement.getAllMetrics());
            }
            // Emits one string holding all lines, then completes.
            subscriber.onNext(tools, diagnostics.toString());
            subscriber.onCompleted(tools);
        }
    }

    /**
     * Decommissions this node under the cluster wide decommission lock: its Cassandra streams its
     * data to the other nodes and stops, the node leaves the service (LEAVING, then STOPPED, or
     * LEAVING_FAILED when the decommission fails).
     */
    private class DdsServiceDdsDecommissionOperationClosure implements DataEmitter<Void> {

        private final DdsDecommissionOperation operation;

        DdsServiceDdsDecommissionOperationClosure(DdsDecommissionOperation operation) {
            this.operation = operation;
        }

        @Override
        public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
            log.info("Decommissioning DDS node [{}]", getDeployment().getThisNode().getPrpcId());
            // The state changes to LEAVING before the lock is requested, so a failure to get the
            // lock ends in LEAVING_FAILED.
            updateStateTo(MemberState.LEAVING);
            try {
                boolean locked = executeWithLock(tools, lockedTools -> {
                    CassandraManagement localManagement = management;
                    // With no management the lock is still taken and released, nothing is
                    // decommissioned, and the node still ends as STOPPED.
                    if (localManagement != null) {
                        invalidateSessionCacheIfNoOtherNormalNodes();
                        localManagement.decommissionNode();
                    }
                }, DDS_DECOMMISSION_LOCK);
                // The lock helper returns false when the lock was not obtained; this is turned
                // into an exception so the catch below records LEAVING_FAILED.
                if (!locked) {
                    throw new DNodeException("Unable to obtain the DDS decommission lock");
                }
                systemAuthRepair.setEnabled(false);
                systemAuthReplicationFactorUpdater.setEnabled(false);
                metricsLogger.setEnabled(false);
                // Cleared after the jobs are disabled, so a later pulse no longer checks this
                // node's daemon.
                management = null;
                updateStateTo(MemberState.STOPPED);
            } catch (Throwable t) {
                // Any failure, including the missing lock, records LEAVING_FAILED with the cause
                // and is rethrown, so the subscriber is not completed.
                updateStateTo(MemberState.LEAVING_FAILED, t);
                throw t;
            }
            subscriber.onCompleted(tools);
        }
    }

    /**
     * Takes an unreachable node out of the Cassandra ring, under the decommission lock, through
     * this node's Cassandra.
     */
    private class DdsServiceDdsDecommissionOperationClosure2 implements DataEmitter<Void> {

        private final DdsDecommissionOperation operation;
        private final MemberInfo member;

        DdsServiceDdsDecommissionOperationClosure2(DdsDecommissionOperation operation, MemberInfo member) {
            this.operation = operation;
            this.member = member;
        }

        @Override
        public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
            CassandraManagement localManagement = management;
            // Only a node with its own running Cassandra can remove another node from the ring.
            if (localManagement == null) {
                throw new DNodeException("Node " + member.getPrpcId() + " can only be removed through a node that runs DDS");
            }
            log.info("Removing unreachable DDS node [{}] at [{}]", member.getPrpcId(), member.getAddress());
            // Removal is by the member's address, under the same lock as local decommissioning.
            boolean locked = executeWithLock(tools, lockedTools -> localManagement.removeNode(member.getAddress()), DDS_DECOMMISSION_LOCK);
            if (!locked) {
                throw new DNodeException("Unable to obtain the DDS decommission lock");
            }
            subscriber.onCompleted(tools);
        }
    }

    /**
     * Runs one maintenance operation of the local Cassandra under a cluster wide lock of its own
     * name, so no two nodes run it at once.
     */
    private abstract class MaintenanceClosure implements DataEmitter<Void> {

        /**
         * Names the cluster-wide lock, for example "dds:repair"; each maintenance kind has its own
         * lock, so a repair and a compaction may run at the same time on different nodes.
         */
        private final String lockName;

        MaintenanceClosure(String lockName) {
            this.lockName = lockName;
        }

        abstract void run(CassandraManagement localManagement);

        @Override
        public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
            CassandraManagement localManagement = management;
            // Without management nothing runs and the subscriber still completes without an error.
            if (localManagement != null) {
                // When another node holds the lock, this only logs and completes normally; the
                // caller gets no failure.
                if (!executeWithLock(tools, lockedTools -> run(localManagement), lockName)) {
                    log.info("DDS operation lock [{}] is held by another node", lockName);
                }
            }
            subscriber.onCompleted(tools);
        }
    }

    private class DdsServiceDdsRepairOperationClosure extends MaintenanceClosure {

        DdsServiceDdsRepairOperationClosure(DdsRepairOperation operation) {
            super("dds:repair");
        }

        @Override
        void run(CassandraManagement localManagement) {
            localManagement.repair();
        }
    }

    private class DdsServiceDdsCleanupOperationClosure extends MaintenanceClosure {

        DdsServiceDdsCleanupOperationClosure(DdsCleanupOperation operation) {
            super("dds:cleanup");
        }

        @Override
        void run(CassandraManagement localManagement) {
            localManagement.cleanUp();
        }
    }

    private class DdsServiceDdsCompactOperationClosure extends MaintenanceClosure {

        DdsServiceDdsCompactOperationClosure(DdsCompactOperation operation) {
            super("dds:compact");
        }

        @Override
        void run(CassandraManagement localManagement) {
            localManagement.compact();
        }
    }

    /**
     * Bootstraps the service: the configuration is taken from the configuration page (and the
     * node's settings), the health check of the service is set up, then the start itself runs. A
     * node of an external cluster starts nothing: it reaches the cluster as a client.
     */
    private class DdsServiceDdsStartOperationClosure implements DataEmitter<Void> {

        private final DdsStartOperation operation;
        private final DataObservable<Void> baseBootstrap;

        DdsServiceDdsStartOperationClosure(DdsStartOperation operation, DataObservable<Void> baseBootstrap) {
            this.operation = operation;
            this.baseBootstrap = baseBootstrap;
        }

        @Override
        public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
            // Rebuilt from the page on every bootstrap, unlike the server and client closures,
            // which keep an existing configuration.
            ddsServiceConfiguration = updateFromPrpcSettings(new DdsServiceConfiguration(openConfigurationPage()));
            // Replaces the health check list with one generic check each time; the disk space
            // check is added separately during the server start.
            ddsHealthChecks.set(Collections.singletonList(new GenericHealthCheckFactory().create(DdsService.this)));
            log.info("Bootstrapping DDS service with {}", ddsServiceConfiguration);
            if (ddsServiceConfiguration.isClusterExternal()) {
                operation.startClient().await(tools);
                // The client start only refreshes the session cache; CLIENT is set after it
                // finishes, which makes the pulse skip this node.
                updateStateTo(MemberState.CLIENT);
            } else {
                // The internal-cluster path waits for the base bootstrap before completing.
                baseBootstrap.await(tools);
            }
            subscriber.onCompleted(tools);
        }
    }

    /**
     * Starts this node's Cassandra and the keyspaces the nodes use, keeps the node's id with its
     * data, adds the disk space check of the data directories and starts the recurring system_auth
     * and metrics jobs.
     */
    private class DdsServiceDdsStartOperationClosure2 implements DataEmitter<Void> {

        private final DdsStartOperation operation;

        DdsServiceDdsStartOperationClosure2(DdsStartOperation operation) {
            this.operation = operation;
        }

        @Override
        public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
            // Only fills the configuration when missing; an existing one from the start closure or
            // a configuration change is kept.
            if (ddsServiceConfiguration == null) {
                ddsServiceConfiguration = updateFromPrpcSettings(new DdsServiceConfiguration(openConfigurationPage()));
            }
            // Must come before startCassandra, which passes management to the Cassandra bootstrap;
            // it also supplies the disk state provider to the disk space check.
            management = new CassandraManagement(prpc);
            addHealthCheck(new MultipleDisksSpaceCheck(management));
            startCassandra();
            // The configured role is created, if missing, only after Cassandra is running, using
            // this node's local host address.
            CassandraPasswordUtils.getInstance().createConfiguredRoleIfMissing(ddsServiceConfiguration,
                    prpc.getLocalInetAddress().getHostAddress());
            // Keyspaces are created through the startup session from the session cache rather than
            // through getSession.
            operation.createKeyspaces(getStartupSession());
            // Stores this node's id with its data; resolveReplacementNode reads it back from the
            // same storage file.
            NodeReplacementHelper.writePrpcNodeId(prpc.getDefaultStorageFile(), ServiceHelper.getPrpcNodeId());
            // The recurring jobs are enabled last, so the pulse only runs them after a complete
            // server start; an exception above leaves them disabled.
            systemAuthReplicationFactorUpdater.setEnabled(true);
            systemAuthRepair.setEnabled(true);
            metricsLogger.setEnabled(true);
            subscriber.onCompleted(tools);
        }
    }

    /**
     * A client of the data store only needs a session to it.
     */
    private class DdsServiceDdsStartOperationClosure3 implements DataEmitter<Void> {

        private final DdsStartOperation operation;

        DdsServiceDdsStartOperationClosure3(DdsStartOperation operation) {
            this.operation = operation;
        }

        @Override
        public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
            // Same lazy fill as the server closure; an existing configuration is kept.
            if (ddsServiceConfiguration == null) {
                ddsServiceConfiguration = updateFromPrpcSettings(new DdsServiceConfiguration(openConfigurationPage()));
            }
            // Refreshes the shared session cache with the current configuration; no Cassandra is
            // started on a client.
            CassandraSessionCache.getInstance().refresh(ddsServiceConfiguration);
            subscriber.onCompleted(tools);
        }
    }

    /**
     * Healthy while every disk holding Cassandra data directories (the checked value) has the free
     * space compactions need.
     */
    private static class MultipleDisksSpaceCheck extends MetricHealthCheck {

        private final CassandraManagement management;

        MultipleDisksSpaceCheck(CassandraManagement management) {
            super("MultipleDisksSpaceCheck");
            this.management = management;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Result check(Object dataDirectories) {
            try {
                // The checked value is cast to a list of paths without a check; a value of another
                // type fails in the provider and ends in the catch below.
                for (DiskState disk : management.getCassandraDisksStatesProvider()
                        .getCassandraDisksStates((List<java.nio.file.Path>) dataDirectories)) {
                    // The first disk short on space decides the result; later disks are not
                    // reported.
                    if (!disk.isHasEnoughDiskSpace()) {
                        return Result.unhealthy(String.format(
                                "Available disk space on %s decreased to %d bytes, when it must be at least %d bytes. "
                                        + "Free up or allocate more disk space to the node.",
                                disk.getDiskName(), disk.getFreeDiskSpace(), disk.getRequiredDiskSpace()));
                    }
                }
                // An empty list of disk states also yields healthy.
                return Result.healthy();
            } catch (Exception e) {
                // Any exception, including from the disk state provider, turns the check unhealthy
                // instead of propagating.
                return Result.unhealthy("Unable to check disk space", e);
            }
        }
    }
}
