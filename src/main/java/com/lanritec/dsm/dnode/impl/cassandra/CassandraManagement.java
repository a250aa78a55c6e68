/*
 * Drives the local Cassandra node over JMX. It builds one CassandraJmx client on first use and
 * reuses it for every call. Reads that may be slow, such as ownership, metric snapshots and node
 * removal, go to a single shared daemon thread, and the caller waits on them with a time limit.
 * Other queries run on the calling thread and wrap their failures in CassandraManagementException.
 * Maintenance operations (decommission, cleanup, compaction) run only when an AtomicState update
 * to their working state returns true. Most operations do nothing, or return empty results, when
 * isDNode() is false.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.DdsKeyspace;
import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.metric.Attribute;
import com.lanritec.dsm.dnode.metric.Metric;
import com.lanritec.dsm.dnode.metric.MetricGroup;
import com.lanritec.dsm.dnode.metric.healthcheck.disk.DiskState;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.rmi.UnmarshalException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JMX client and the state holder are per instance and volatile, but the executor is static,
 * so JMX work submitted by every instance goes through the same worker thread.
 */
public class CassandraManagement {

    /**
     * Returned by getEffectiveOwn when this node is not a DNode. It is kept separate from "?",
     * which means the ownership lookup failed or had no entry for this node.
     */
    private static final String EMPTY_VALUE = "——";

    private static final Logger log = LoggerFactory.getLogger(CassandraManagement.class);
    /**
     * Limit for each wait on a LOCAL_EXECUTOR future in the ownership and metric paths. When a
     * wait times out the task is not cancelled, so it keeps the single worker busy and later
     * submissions queue behind it.
     */
    private static final int REQUEST_TIMEOUT_SECS = 120;
    /**
     * Keyspaces that getAvailableKeyspaces removes, so the no-argument repair() touches only
     * keyspaces that are not in this set.
     */
    private static final Set<String> CASSANDRA_SYSTEM_KEYSPACES = new ImmutableSet.Builder<String>().add("system").add("system_auth").add("system_traces").add("system_distributed").add("system_schema").build();
    /**
     * A single-thread executor, so submitted JMX calls run strictly one after another. The thread
     * is a daemon, so it does not keep the JVM alive at shutdown.
     */
    private static final ListeningExecutorService LOCAL_EXECUTOR = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("CassandraManagement-%d").build()));
    /**
     * The configured name of this keyspace is the only target of cleanUp and compact.
     */
    private static final DdsKeyspace DATA_KEYSPACE = new DdsKeyspace("data");

    private final CassandraSettingsProvider prpc;
    private final CassandraDisksStatesProvider cassandraDisksStatesProvider;
    /**
     * Stays null until getCassandraJmx first succeeds. If loadMetrics throws, the field stays null
     * and the next call tries again.
     */
    private volatile CassandraJmx cassandraJmx;
    /**
     * Stays null until the first getCurrentState call. It is replaced, not mutated, whenever the
     * state is detected again.
     */
    private volatile AtomicState currentState;

    public CassandraManagement(CassandraSettingsProvider prpc) {
        this.prpc = prpc;
        // The provider gets this instance back so that it can call into it.
        this.cassandraDisksStatesProvider = new CassandraDisksStatesProvider(this);
    }


    /**
     * Returns true only when the "DDS" service is registered and reports this node in server mode.
     * If the service is missing the result is false, which turns monitoring, cleanup, compaction,
     * keyspace listing and state detection into no-ops or empty results.
     */
    public static boolean isDNode() {
        final DdsService service = (DdsService) ServiceManager.getInstance().getService("DDS");
        return service != null ? service.getDeployment().getThisNode().isServerMode() : false;
    }

    /**
     * Turns an ownership fraction into a whole percentage; for example 0.256f becomes 25.6, which
     * prints as "26%". Locale.US keeps the output the same on every host, and null gives "?".
     */
    static String humanReadableOwns(Float owns) {
        return owns == null ? "?" : String.format(Locale.US, "%.0f%%", owns * 100);
    }

    public CassandraJmx getCassandraJmx() {
        // Double-checked lazy init. The field is volatile and is set only after metrics are
        // loaded, so other threads never see a partly built client.
        if (cassandraJmx == null) {
            synchronized (this) {
                if (cassandraJmx == null) {
                    final CassandraJmx jmx = new CassandraJmx(prpc.getCassandraJmxUrl(), prpc);
                    jmx.loadMetrics();
                    cassandraJmx = jmx;
                }
            }
        }
        return cassandraJmx;
    }

    /**
     * Every instance returns the same process-wide helper.
     */
    public DdsLoggingHelper getLogging() {
        return DdsLoggingHelper.getInstance();
    }

    public CassandraDisksStatesProvider getCassandraDisksStatesProvider() {
        return cassandraDisksStatesProvider;
    }

    /**
     * Gives one of three results: EMPTY_VALUE when this node is not a DNode, "?" when the lookup
     * fails, otherwise this node's percentage.
     */
    public String getEffectiveOwn() {
        return isDNode() ? getEffectiveOwnershipFor(prpc.getLocalInetAddress()) : EMPTY_VALUE;
    }

    private String getEffectiveOwnershipFor(InetAddress localAddress) {
        // Runs on the shared executor so it queues behind other JMX calls; like the metric calls
        // it waits at most REQUEST_TIMEOUT_SECS.
        final ListenableFuture<Map<InetAddress, Float>> eventualOwnership = LOCAL_EXECUTOR.submit(() -> getCassandraJmx().getStorageServiceOwnership());
        final Map<InetAddress, Float> ownership;
        try {
            ownership = eventualOwnership.get(REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Unable to retrieve ownership for [{}], continuing without", localAddress, e);
            return humanReadableOwns(null);
        } catch (Exception e) {
            log.warn("Unable to retrieve ownership for [{}], continuing without", localAddress, e);
            return humanReadableOwns(null);
        }
        // The map is keyed by InetAddress. If the local address is not among the keys, get returns
        // null and the result is "?".
        return humanReadableOwns(ownership.get(localAddress));

    }

    /**
     * Runs on the calling thread with no timeout, unlike the ownership and metric reads.
     */
    public long getDiskLoad() throws IOException, JMException {
        return getCassandraJmx().getDiskUsage();
    }

    /**
     * Any failure, including a timeout, yields an empty unnamed group, so callers can still attach
     * the additional metrics to it.
     */
    private MetricGroup<Metric> getDefinedJmxMetrics() {
        MetricGroup<Metric> metricGroup;
        try {
            final ListenableFuture<MetricGroup<Metric>> future = LOCAL_EXECUTOR.submit(() -> getCassandraJmx().getJmxMetrics());
            metricGroup = future.get(REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("Unable to retrieve information from JMX", e);
            metricGroup = new MetricGroup<>("");
        }
        return metricGroup;
    }

    /**
     * Return the defined subset of JMX metrics together with additional metrics
     *
     * @return monitoring metrics
     */
    public MetricGroup<Metric> getMonitoringMetrics() {
        MetricGroup<Metric> metricGroup;
        if (isDNode()) {
            // The defined JMX subset plus ownership and disk metrics. A node that is not a DNode
            // gets an empty group with no additional metrics.
            metricGroup = getDefinedJmxMetrics();
            addAdditionalMetrics(metricGroup);
        } else {
            metricGroup = new MetricGroup<>("");
        }
        return metricGroup;
    }

    public MetricGroup<Metric> getAllMetrics() {
        MetricGroup<Metric> metricGroup;
        if (isDNode()) {
            try {
                // Fetches every metric group value rather than the defined subset, with the same
                // timeout and the same empty-group fallback.
                final ListenableFuture<MetricGroup<Metric>> future = LOCAL_EXECUTOR.submit(() -> getCassandraJmx().getAllMetricGroupValues());
                metricGroup = future.get(REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.warn("Unable to retrieve information from JMX", e);
                metricGroup = new MetricGroup<>("");
            }
            addAdditionalMetrics(metricGroup);
        } else {
            metricGroup = new MetricGroup<>("");
        }
        return metricGroup;
    }

    /**
     * Mutates the given group in place. It adds a "Metrics" child holding EffectiveOwn, then one
     * FreeDiskSpace metric per disk under a "Disk" child, reusing that child if it already exists.
     * getEffectiveOwn makes its own executor call, so this step can wait up to another
     * REQUEST_TIMEOUT_SECS.
     */
    private void addAdditionalMetrics(MetricGroup<Metric> metricGroup) {
        final MetricGroup<Metric> systemMetricGroup = new MetricGroup<>("Metrics");

        final Metric effectiveOwn = new Metric("EffectiveOwn");
        effectiveOwn.addAttribute(new Attribute("Owns", "Owns", "", getEffectiveOwn()));
        systemMetricGroup.addMetric(effectiveOwn);

        metricGroup.addChildMetricGroup(systemMetricGroup);

        // Disk failures are only logged here, so the ownership group added above stays in the
        // result.
        try {
            final Set<DiskState> cassandraDisksStates = cassandraDisksStatesProvider.getCassandraDisksStates(prpc.getCassandraDataDirectories());
            if (!cassandraDisksStates.isEmpty()) {
                MetricGroup<Metric> diskGroup = metricGroup.getChildGroup("Disk");
                if (diskGroup == null) {
                    diskGroup = new MetricGroup<>("Disk");
                    metricGroup.addChildMetricGroup(diskGroup);
                }
                for (DiskState diskState : cassandraDisksStates) {
                    // The disk name is appended directly; a disk named "sda" yields the metric and
                    // attribute name "FreeDiskSpacesda".
                    final String name = "FreeDiskSpace" + diskState.getDiskName();
                    final Metric freeDiskSpace = new Metric(name);
                    freeDiskSpace.addAttribute(new Attribute(name, String.format("Free disk space (%s)", diskState.getDiskName()),
                            "B", diskState.getFreeDiskSpace()));
                    diskGroup.addMetric(freeDiskSpace);
                }
            }
        } catch (Exception e) {
            log.error("Unable to add free disk space metric", e);
        }
    }

    public boolean isNativeTransportRunning() {
        try {
            // A direct executor runs the call on the calling thread with no timeout. Any exception
            // from the JMX call arrives as an ExecutionException, and the method returns false.
            return MoreExecutors.newDirectExecutorService().submit(() -> getCassandraJmx().isNativeTransportRunning()).get();
        } catch (InterruptedException | ExecutionException ex) {
            log.error("Unable to determine if Cassandra native transport is running", ex);
        }
        return false;
    }

    String getPrpcNodeDescription() {
        final IPRNode node = PRNodeImpl.getInstance();
        // The result has the form "name (uniqueId)".
        return String.format("%s (%s)", node.getName(), node.getNodeUniqueID());
    }

    String getPrpcNodeId() {
        return ServiceHelper.getPrpcNodeId();
    }

    boolean isNodeUsable() {
        return PRNodeImpl.getInstance().isUsable();
    }

    public void decommissionNode() {
        // The state is read before the update so that it can be restored if the decommission
        // fails.
        final CassandraState previousState = getCurrentState().get();
        // Decommission proceeds only if the move to LEAVING is accepted; otherwise the method
        // returns without doing anything.
        if (getCurrentState().update(CassandraState.LEAVING)) {
            final Stopwatch watch = Stopwatch.createUnstarted().start();
            try {
                getCassandraJmx().decommissionNode();

                // stopDeamon logs its own failures instead of throwing them, so the state still
                // becomes DECOMMISSIONED even if stopping the daemon fails.
                stopDeamon();
                log.debug("This node will no longer start as a DNode on startup");

                getCurrentState().update(CassandraState.DECOMMISSIONED);
            } catch (Exception ex) {
                log.info("Unable to perform decommission", ex);
                getCurrentState().update(previousState);
                throw new RuntimeException("Unable to perform decommission", ex);
            } finally {
                log.info("Finished compaction on node. Operation took [{}]", watch);
            }
        }
    }

    /**
     * Backup cassandra data directory
     *
     * @return if old cassandra data has been backed up
     */
    public boolean backupCassandraData() {
        // Every data directory is attempted, even after an earlier one fails; the result is true
        // only if all of them were moved.
        boolean allPassed = true;
        for (Path dataDirectory : prpc.getCassandraDataDirectories()) {
            boolean backupStatus = backupSingleDirectory(dataDirectory.toFile());
            if (!backupStatus) {
                allPassed = false;
            }
        }
        return allPassed;
    }

    private boolean backupSingleDirectory(File cassandraData) {
        // The timestamp has minute resolution, so it forms a twelve-digit suffix.
        final String timestamp = new SimpleDateFormat("yyyyMMddhhmm").format(new Date());
        // The target is named after the directory being moved, so each data directory gets its
        // own backup name.
        final File backupCassandraData = new File(cassandraData.getPath() + '.' + timestamp);

        // renameTo reports failure by returning false rather than throwing. When it succeeds, the
        // data no longer exists at the original path.
        boolean success = cassandraData.renameTo(backupCassandraData);
        if (success) {
            log.info("Backed up old cassandra data to [{}]", backupCassandraData.getAbsolutePath());
        } else {
            log.warn("Unable to backup cassandra data to [{}]", backupCassandraData.getAbsolutePath());
        }
        return success;
    }

    /**
     * Checks only the default storage file, not each configured data directory.
     */
    public boolean cassandraDataExists() {
        File cassandraData = prpc.getDefaultStorageFile();
        return cassandraData.exists();
    }

    /**
     * Remove an OFFLINE node from the cluster
     *
     * @param ip Offline node IP
     */
    public void removeNode(String ip) {
        try {
            log.info("Attempting to remove OFFLINE node [{}]", ip);
            final Stopwatch watch = Stopwatch.createUnstarted().start();
            // The removal runs on the shared worker. Returning null makes this a Callable, so
            // checked JMX exceptions end up inside the future instead of in the lambda.
            final Future<?> removeOp = LOCAL_EXECUTOR.submit(() -> {
                getCassandraJmx().removeNode(ip);
                return null;
            });

            waitForNodeRemoval(ip, removeOp);

            log.info("Node {} was successfully removed from the cluster. Operation took [{}]", ip, watch);
        } catch (Exception e) {
            // Any failure, including one from the force-removal fallback, reaches the caller as a
            // DNodeException.
            throw new DNodeException("Exception removing node: ", e);
        }
    }

    /**
     * Waits five minutes for the submitted removal. Any failure, whether a timeout, an error from
     * the task or an interrupt, triggers forceRemoveCompletion on the calling thread; that call's
     * own exceptions propagate.
     */
    private void waitForNodeRemoval(String ip, Future<?> removeOp) {
        try {
            removeOp.get(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.info("Failed to execute node removal: ", e);
            log.debug("Removing operation for node [{}] exceeded time threshold. Will attempt force removal.", ip);
            getCassandraJmx().forceRemoveCompletion();
        }
    }

    public void cleanUp() {
        // Because of the short-circuit, the state is not touched at all on a node that is not a
        // DNode.
        if (isDNode() &&
                getCurrentState().update(CassandraState.CLEANING)) {
            log.info("Will perform clean up on node");
            final Stopwatch watch = Stopwatch.createUnstarted().start();
            try {
                getCassandraJmx().cleanUp(getKeyspace());
                log.info("Finished clean up on node. Operation took [{}]", watch);
            } catch (Exception ex) {
                throw new DNodeException("Could not perform clean up on node " + ex);
            } finally {
                // The state returns to NORMAL whether or not cleanup succeeded. A failure is still
                // rethrown as a DNodeException.
                getCurrentState().update(CassandraState.NORMAL);
            }
        }
    }

    /**
     * Unlike cleanUp, this method logs and swallows compaction failures, and it always resets the
     * state to NORMAL afterwards.
     */
    public void compact() {
        log.debug("CassandraManagement.compact() called");

        if (isDNode()
                && getCurrentState().update(CassandraState.COMPACTING)) {
            final Stopwatch watch = Stopwatch.createUnstarted().start();
            try {
                getCassandraJmx().compact(getKeyspace());
            } catch (Exception ex) {
                log.info("Unable to perform compaction", ex);
            } finally {
                log.info("Finished compaction on node. Operation took [{}]", watch);
                getCurrentState().update(CassandraState.NORMAL);
            }
        }
    }

    /**
     * Repairs every keyspace that is not a system keyspace. Failures are logged, not thrown. On a
     * node that is not a DNode the set is empty.
     */
    public void repair() {
        try {
            final Set<String> availableKeyspaces = getAvailableKeyspaces();
            repair(availableKeyspaces);
        } catch (Exception e) {
            log.error("Unable to start repair", e);
        }

    }

    public void repair(String keyspace) throws IOException, JMException {
        // Wraps the single name in a mutable set and shares the set-based path.
        repair(Sets.newHashSet(keyspace));
    }

    private void repair(Set<String> keyspaces) throws IOException, JMException {
        getCassandraJmx().repair(keyspaces);
    }

    /**
     * Get the list of nodes currently active in the ring.
     *
     * @return List of IP addresses
     */
    public List<String> getLiveNodes() throws CassandraManagementException {
        try {
            return getCassandraJmx().getLiveNodes();
        } catch (Exception ex) {
            throw new CassandraManagementException("Unable to retrieve live node list from Cassandra JMX", ex);
        }
    }

    /**
     * Get list of unreachable nodes in Cassandra cluster
     *
     * @return List of IP of unreachable nodes
     */
    public List<String> getUnreachableNodes() throws CassandraManagementException {
        // Makes two JMX calls and keeps only the unreachable nodes that are also listed among all
        // nodes; for example, unreachable [a, b] and all [a, c] give [a].
        try {
            List<String> unreachableNodes = getCassandraJmx().getUnreachableNodes();
            List<String> allNodes = getAllNodes();
            return unreachableNodes.stream().filter(allNodes::contains).collect(Collectors.toList());
        } catch (Exception ex) {
            throw new CassandraManagementException("Unable to retrieve unreachable node list from Cassandra JMX", ex);
        }
    }

    /**
     * Get list of nodes in cluster
     *
     * @return List of all nodes
     */
    public List<String> getAllNodes() throws CassandraManagementException {
        try {
            return getCassandraJmx().getAllNodes();
        } catch (Exception ex) {
            throw new CassandraManagementException("Unable to retrieve all node list from Cassandra JMX", ex);
        }
    }

    /**
     * Get schema version for cluster
     *
     * @return Schema versions (UUID) for entire cluster
     */
    public String getSchemaVersion() throws CassandraManagementException {
        try {
            return getCassandraJmx().getSchemaVersion();
        } catch (Exception ex) {
            throw new CassandraManagementException("Unable to retrieve schema version from Cassandra JMX", ex);
        }
    }

    /**
     * Get the data center name for a given node in Cassandra cluster
     *
     * @param ipAddress IP of the node
     * @return name of the DC of node
     */
    public String getDataCenterForNode(String ipAddress) throws CassandraManagementException {
        try {
            return getCassandraJmx().getDataCenterForNode(ipAddress);
        } catch (Exception ex) {
            throw new CassandraManagementException("Unable to retrieve datacenter for node from Cassandra JMX", ex);
        }
    }

    /**
     * Get the rack name for a given node in a cassandra cluster
     *
     * @param ipAddress IP of the node
     * @return rack of the node
     */
    public String getRackForNode(String ipAddress) throws CassandraManagementException {
        try {
            return getCassandraJmx().getRackForNode(ipAddress);
        } catch (Exception ex) {
            throw new CassandraManagementException("Unable to retrieve rack for node from Cassandra JMX", ex);
        }
    }


    /**
     * get Cassandra current state. If state is unknown then attempts to detect state.
     *
     * @return Cassandra's current state
     */
    AtomicState getCurrentState() {
        // Double-checked under the instance lock. The state is detected again each time the
        // current value is null or a startup step, so during startup every call can trigger JMX
        // reads while holding the lock.
        AtomicState copyState = currentState;
        if (copyState == null ||
                stillInFlux(copyState)) {
            synchronized (this) {
                copyState = currentState;
                if (copyState == null ||
                        stillInFlux(copyState)) {
                    currentState = new AtomicState(detectState());
                    copyState = currentState;
                }
            }
        }
        return copyState;
    }

    /**
     * Always false when this node is not a DNode, so once DISABLED is stored there it is never
     * detected again.
     */
    private boolean stillInFlux(AtomicState state) {
        CassandraState cassandraState = state.get();
        return isDNode()
                && (cassandraState == null
                || cassandraState.isStartupStep());
    }

    /**
     * detect Cassandra current state. Shouldn't be called explicitly usually but on initial state detection and if state is unknown for continuous time.
     *
     * @return current Cassandra State. If state can't be detected returns UNKNOWN.
     */
    private CassandraState detectState() {
        // DISABLED is the default. It covers nodes that are not DNodes and also every operation
        // mode other than NORMAL and JOINING, for example LEAVING or NOT_RUNNING. UNKNOWN comes
        // only from an exception that escapes these calls.
        CassandraState detectedState = CassandraState.DISABLED;
        try {
            if (isDNode()) {
                final Mode mode = getOperationMode();
                if (mode == Mode.NORMAL) {
                    detectedState = CassandraState.NORMAL;
                } else if (mode == Mode.JOINING) {
                    detectedState = CassandraState.JOINING;
                }
            }
        } catch (Exception e) {
            log.info("It was not possible to define DNode current state: ", e);
            detectedState = CassandraState.UNKNOWN;
        }
        return detectedState;
    }

    /**
     * Gets available keyspaces from Cassandra
     * This method always filters out Cassandra System Keyspaces
     *
     */
    public Set<String> getAvailableKeyspaces() {
        if (isDNode()) {
            // JMX failures give an empty list here. Duplicate names collapse when copied into the
            // immutable set.
            return ImmutableSet.copyOf(getKeyspaces().stream()
                    .filter((input) -> !CASSANDRA_SYSTEM_KEYSPACES.contains(input))
                    .collect(Collectors.toList()));
        }
        return Collections.emptySet();
    }

    private List<String> getKeyspaces() {
        try {
            return getCassandraJmx().getKeyspaces();
        } catch (Exception ex) {
            log.error("Unable to retrieve list of Cassandra keyspaces", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Static because the keyspace name comes from the shared DATA_KEYSPACE.
     */
    private static String getKeyspace() {
        return DATA_KEYSPACE.getConfiguredKeyspaceName();
    }

    public String getCassandraUsername() {
        return prpc.getCassandraUsername();
    }

    public String getCassandraPassword() {
        return prpc.getCassandraPassword();
    }

    /**
     * Stop Cassandra on the local node.
     */
    public void stopDeamon() {
        // An UnmarshalException caused by EOFException is expected when Cassandra exits before its
        // reply is read, and it gets its own message. All other failures are logged, and none are
        // thrown.
        try {
            getCassandraJmx().stopDaemon();
        } catch (UnmarshalException ex) {
            if (ex.getCause() instanceof EOFException) {
                log.warn("Exception on stopDaemon operation has been thrown while receiving response from cassandra. Probably cassandra was stopped before response was read", ex);
            } else {
                logStopDaemonException(ex);
            }
        } catch (Exception ex) {
            logStopDaemonException(ex);
        }
    }

    private void logStopDaemonException(Exception ex) {
        log.warn("Daemon stop exception", ex);
    }

    /**
     * Drain failures are only logged, so callers cannot tell whether the drain succeeded.
     */
    public void drain() {
        try {
            getCassandraJmx().drain();
        } catch (Exception ex) {
            log.warn("Drain exception", ex);
        }
    }

    /**
     * Return operational status of Cassandra node as reported by Cassandra JMX.
     *
     * @return operation mode
     */
    public String getNodeState() throws IOException, JMException {
        return getCassandraJmx().getOperationMode();
    }

    /**
     * Return operational status of Cassandra service e.g LEAVING or JOINING.
     * Returns NOT_RUNNING if the status cannot be determined.
     **/
    public Mode getOperationMode() {
        // Converts the JMX mode string with Mode.valueOf, which is case-sensitive; "LEAVING" maps
        // to LEAVING. An IOException counts as not running. Other failures, including an unknown
        // mode string, are logged as errors. In every failure case the result is NOT_RUNNING.
        try {
            final String operationMode = getNodeState();
            return Mode.valueOf(operationMode);
        } catch (IOException ex) {
            log.debug("Cassandra is not running. Status will returned as Mode.NOT_RUNNING", ex);
        } catch (Exception ex) {
            log.error("Unable to determine if Cassandra RPC Server is running", ex);
        }
        return Mode.NOT_RUNNING;
    }

    /**
     * Retrieve estimated number of keys for given table using JMX
     *
     * @param keyspaceName       - keyspace where table resides
     * @param columnFamilyName - table
     * @return estimated key count for given table
     */
    public long estimateKeys(String keyspaceName, String columnFamilyName) throws CassandraManagementException {
        // Only IOException and JMException are wrapped. Runtime exceptions from building the
        // client propagate unchanged.
        try {
            return getCassandraJmx().estimateKeys(keyspaceName, columnFamilyName);
        } catch (IOException | JMException e) {
            throw new CassandraManagementException("Unable to estimate key count using JMX", e);
        }
    }

    /**
     * Disable Cassandra AutoCompaction via JMX
     *
     * @param keyspaceName    keyspace where table resides
     * @param columnFamilyName table
     * @throws CassandraManagementException if unable to disable AutoCompaction through JMX
     */
    public void disableAutoCompaction(String keyspaceName, String columnFamilyName) throws CassandraManagementException {
        try {
            // Pairs with enableAutoCompaction; the keyspace and table are passed through
            // unchecked, and the failure message names them as keyspace.table.
            getCassandraJmx().disableAutoCompaction(keyspaceName, columnFamilyName);
        } catch (IOException | JMException e) {
            String message = String.format("Unable to disable Cassandra AutoCompaction for table [%s.%s] via JMX", keyspaceName, columnFamilyName);
            throw new CassandraManagementException(message, e);
        }
    }

    /**
     * Enable Cassandra AutoCompaction via JMX
     *
     * @param keyspaceName    keyspace where table resides
     * @param columnFamilyName table
     * @throws CassandraManagementException if unable to enable AutoCompaction through JMX
     */
    public void enableAutoCompaction(String keyspaceName, String columnFamilyName) throws CassandraManagementException {
        try {
            // Reverses disableAutoCompaction for the same keyspace and table, and wraps failures
            // the same way.
            getCassandraJmx().enableAutoCompaction(keyspaceName, columnFamilyName);
        } catch (IOException | JMException e) {
            String message = String.format("Unable to enable Cassandra AutoCompaction for table [%s.%s] via JMX", keyspaceName, columnFamilyName);
            throw new CassandraManagementException(message, e);
        }
    }

    /**
     * Starts an SSTables upgrade in the background.
     *
     * @param numberOfCassandraThreads - number of threads allowed to rewrite sstables at the same time
     * @throws CassandraManagementException - indicates problems with invoking upgradeSSTables method in Cassandra
     */
    public void upgradeSSTablesAsync(int numberOfCassandraThreads) throws CassandraManagementException {
        try {
            // Only starts the upgrade; the thread count is passed straight to the JMX client, and
            // this method does not wait for the upgrade to finish.
            getCassandraJmx().upgradeSSTablesAsync(numberOfCassandraThreads);
        } catch (IOException | JMException e) {
            String message = "Unable to perform SSTables upgrade";
            throw new CassandraManagementException(message, e);
        }
    }

    /**
     * The operation modes that Cassandra's storage service reports over JMX, and NOT_RUNNING when no Cassandra
     * answers.
     */
    public enum Mode {
        /**
         * The constant names must match Cassandra's mode strings exactly for getOperationMode's
         * valueOf to succeed. NOT_RUNNING is produced only by this class's failure handling.
         */
        STARTING, NORMAL, JOINING, LEAVING, DECOMMISSIONED, MOVING, DRAINING, DRAINED, NOT_RUNNING
    }
}
