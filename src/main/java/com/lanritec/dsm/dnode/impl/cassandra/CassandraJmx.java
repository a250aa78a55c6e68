/*
 * Talks to the local Cassandra node through JMX, on top of the generic JmxClient. Most calls read
 * an attribute of, or invoke an operation on, the StorageService MBean through two small helpers.
 * Snitch and per-table MBeans answer questions about data centers, racks and key counts. When JMX
 * authentication is on, the connection carries the configured credentials. loadMetrics must run
 * before getJmxMetrics can report the metric group defined in the CSV resource. Failures surface
 * as IOException or JMException, except in the calls that wrap them in DNodeException.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.metric.Attribute;
import com.lanritec.dsm.dnode.metric.Metric;
import com.lanritec.dsm.dnode.metric.MetricGroup;
import com.lanritec.dsm.dnode.metric.jmx.JmxClient;
import com.lanritec.dsm.dnode.metric.jmx.MBeanMetric;
import com.lanritec.dsm.dnode.metric.jmx.Operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local Cassandra node over JMX: its storage service (ring, operation mode, maintenance
 * operations), its snitch (data center and rack of a node), its tables (key estimates) and the
 * metrics listed in cassandra_metrics.csv.
 */
public class CassandraJmx extends JmxClient {

    private static final Logger log = LoggerFactory.getLogger(CassandraJmx.class);

    private static final String METRICS_RESOURCE = "/cassandra_metrics.csv";
    /**
     * An empty table list, which Cassandra takes as every table of the keyspace.
     */
    private static final String[] NO_TABLES = new String[0];
    /**
     * JMX picks an operation's overload from these type names, so each signature must match the
     * parameters one for one.
     */
    private static final String STRING = String.class.getName();
    private static final String STRING_ARRAY = String[].class.getName();

    /**
     * The MBean handles are built once and shared by every instance.
     */
    private static final MBeanMetric STORAGE_SERVICE = createMetricObject("org.apache.cassandra.db:type=StorageService");
    private static final MBeanMetric STORAGE_LOAD = createMetricObject("org.apache.cassandra.metrics:type=Storage,name=Load");
    private static final MBeanMetric ENDPOINT_SNITCH_INFO = createMetricObject("org.apache.cassandra.db:type=EndpointSnitchInfo");

    private final CassandraSettingsProvider prpc;

    public CassandraJmx(String jmxUrl, CassandraSettingsProvider prpc) {
        super(jmxUrl);
        this.prpc = prpc;
    }

    @Override
    protected JMXConnector getConnection() throws IOException {
        // Credentials are sent only when Cassandra's JMX asks for them.
        if (prpc.getBoolPrConfigSetting("dnode/cassandra_jmx_authentication", false)) {
            // The credentials travel as a two-element array of user name and password, the form
            // JMXConnector.CREDENTIALS takes.
            Map<String, Object> env = new HashMap<>();
            env.put(JMXConnector.CREDENTIALS, new String[]{prpc.getCassandraUsername(), prpc.getCassandraPassword()});
            return JMXConnectorFactory.connect(jmxServiceURL, env);
        }
        return super.getConnection();
    }

    /**
     * Loads the definitions of the metrics the node reports for monitoring.
     */
    public void loadMetrics() {
        // The resource is looked up on the classpath; a null stream means it is not packaged and
        // is reported as a DNodeException.
        try (InputStream is = CassandraJmx.class.getResourceAsStream(METRICS_RESOURCE)) {
            if (is == null) {
                throw new DNodeException("Cassandra metrics definition " + METRICS_RESOURCE + " is missing");
            }
            // The CSV is read as UTF-8, whatever the platform's default charset is.
            loadRootMetricGroupFromCsv(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DNodeException("Failed to load Cassandra metrics", e);
        }
    }

    public MetricGroup<Metric> getJmxMetrics() throws IOException, JMException {
        // Reads the values of the metrics that loadMetrics defined.
        return getDefinedMetricGroupValues();
    }

    /**
     * The cast to T is unchecked, so a type that does not match the attribute only fails with a
     * ClassCastException where the caller uses the value.
     */
    private <T> T storageServiceAttribute(String name) throws IOException, JMException {
        return getMBeanValue(STORAGE_SERVICE, new Attribute(name, name));
    }

    private Object storageServiceOperation(String name, Object[] parameters, String[] signature) throws IOException, JMException {
        return invokeOperation(STORAGE_SERVICE, new Operation(name, parameters, signature));
    }

    /**
     * For operations that take no arguments: empty parameter and signature arrays.
     */
    private Object storageServiceOperation(String name) throws IOException, JMException {
        return storageServiceOperation(name, new Object[0], new String[0]);
    }

    /**
     * The share of the ring each node owns, as a fraction.
     */
    public Map<InetAddress, Float> getStorageServiceOwnership() throws IOException, JMException {
        return storageServiceAttribute("Ownership");
    }

    /**
     * Bytes of data the node keeps on disk.
     */
    public long getDiskUsage() throws IOException, JMException {
        // Read as a Number, so the attribute works whatever integral type it has.
        return ((Number) getMBeanValue(STORAGE_LOAD, new Attribute("Count", "Count"))).longValue();
    }

    public boolean isNativeTransportRunning() throws IOException, JMException {
        return (Boolean) storageServiceAttribute("NativeTransportRunning");
    }

    public String getOperationMode() throws IOException, JMException {
        return storageServiceAttribute("OperationMode");
    }

    public List<String> getLiveNodes() throws IOException, JMException {
        return storageServiceAttribute("LiveNodes");
    }

    public List<String> getUnreachableNodes() throws IOException, JMException {
        return storageServiceAttribute("UnreachableNodes");
    }

    /**
     * Every node of the ring: live, unreachable, joining, leaving and moving ones, each once.
     */
    public List<String> getAllNodes() throws IOException, JMException {
        // The LinkedHashSet drops a node listed under two attributes and keeps the order of first
        // appearance.
        Set<String> nodes = new LinkedHashSet<>();
        for (String attribute : new String[]{"LiveNodes", "UnreachableNodes", "JoiningNodes", "LeavingNodes", "MovingNodes"}) {
            List<String> list = storageServiceAttribute(attribute);
            // A null list, when the node returns none for an attribute, is skipped.
            if (list != null) {
                nodes.addAll(list);
            }
        }
        return new ArrayList<>(nodes);
    }

    public String getSchemaVersion() throws IOException, JMException {
        return storageServiceAttribute("SchemaVersion");
    }

    public List<String> getKeyspaces() throws IOException, JMException {
        return storageServiceAttribute("Keyspaces");
    }

    public String getDataCenterForNode(String ipAddress) throws IOException, JMException {
        return (String) invokeOperation(ENDPOINT_SNITCH_INFO, new Operation("getDatacenter", new Object[]{ipAddress}, new String[]{STRING}));
    }

    public String getRackForNode(String ipAddress) throws IOException, JMException {
        return (String) invokeOperation(ENDPOINT_SNITCH_INFO, new Operation("getRack", new Object[]{ipAddress}, new String[]{STRING}));
    }

    /**
     * Streams the node's data to the other nodes and takes it out of the ring.
     */
    public void decommissionNode() throws IOException, JMException {
        // Not forced: Cassandra refuses when the decommission would leave too few replicas.
        storageServiceOperation("decommission", new Object[]{false}, new String[]{"boolean"});
    }

    /**
     * Takes an unreachable node out of the ring; the storage service knows nodes by host id, so
     * the address is looked up among the ring's endpoints first.
     */
    public void removeNode(String ip) throws IOException, JMException {
        Map<String, String> hostIds = storageServiceAttribute("EndpointToHostId");
        // The map is keyed by address string, so ip must be written the way the ring writes it. An
        // unknown address fails before any removal is attempted.
        String hostId = hostIds.get(ip);
        if (hostId == null) {
            throw new DNodeException("Node " + ip + " is not a member of the Cassandra ring");
        }
        storageServiceOperation("removeNode", new Object[]{hostId}, new String[]{STRING});
    }

    public void forceRemoveCompletion() {
        try {
            // Unlike the other operations, failures here come back unchecked as DNodeException.
            storageServiceOperation("forceRemoveCompletion");
        } catch (IOException | JMException e) {
            throw new DNodeException("Unable to force the removal of a node to complete", e);
        }
    }

    public void cleanUp(String keyspace) throws IOException, JMException {
        // 0 jobs lets Cassandra use all its compaction threads.
        storageServiceOperation("forceKeyspaceCleanup", new Object[]{0, keyspace, NO_TABLES},
                new String[]{"int", STRING, STRING_ARRAY});
    }

    public void compact(String keyspace) throws IOException, JMException {
        // Compacts every table of the keyspace, passing false as the leading boolean argument.
        storageServiceOperation("forceKeyspaceCompaction", new Object[]{false, keyspace, NO_TABLES},
                new String[]{"boolean", STRING, STRING_ARRAY});
    }

    /**
     * Starts a full repair of each keyspace; the repairs run on in Cassandra.
     */
    public void repair(Set<String> keyspaces) throws IOException, JMException {
        for (String keyspace : keyspaces) {
            // A fresh options map per keyspace asks for a full, not incremental, repair.
            Map<String, String> options = new HashMap<>();
            options.put("incremental", "false");
            // The operation returns the command identifier, which is only logged. The method
            // returns once the repairs have started, not when they finish.
            Object command = storageServiceOperation("repairAsync", new Object[]{keyspace, options},
                    new String[]{STRING, Map.class.getName()});
            log.info("Repair of keyspace [{}] started as command [{}]", keyspace, command);
        }
    }

    public void stopDaemon() throws IOException, JMException {
        storageServiceOperation("stopDaemon");
    }

    /**
     * Flushes the memtables and stops accepting writes, so a restart needs no commit log replay.
     */
    public void drain() throws IOException, JMException {
        storageServiceOperation("drain");
    }

    public long estimateKeys(String keyspaceName, String columnFamilyName) throws IOException, JMException {
        // A new MBean name is built on each call from the keyspace and table names as given.
        MBeanMetric table = createMetricObject(String.format("org.apache.cassandra.db:type=Tables,keyspace=%s,table=%s",
                keyspaceName, columnFamilyName));
        // Returned as a Number and widened to long, whatever integral type the operation gives.
        return ((Number) invokeOperation(table, new Operation("estimateKeys", new Object[0], new String[0]))).longValue();
    }

    public void disableAutoCompaction(String keyspaceName, String columnFamilyName) throws IOException, JMException {
        // Applies only to the one table named.
        storageServiceOperation("disableAutoCompaction", new Object[]{keyspaceName, new String[]{columnFamilyName}},
                new String[]{STRING, STRING_ARRAY});
    }

    public void enableAutoCompaction(String keyspaceName, String columnFamilyName) throws IOException, JMException {
        storageServiceOperation("enableAutoCompaction", new Object[]{keyspaceName, new String[]{columnFamilyName}},
                new String[]{STRING, STRING_ARRAY});
    }

    /**
     * Rewrites the SSTables of every keyspace that are not of the current format, in the
     * background; at most the given number of SSTables are rewritten at a time.
     */
    public void upgradeSSTablesAsync(int numberOfCassandraThreads) throws IOException, JMException {
        // The keyspace list is fetched on the caller's thread, so JMX failures there reach the
        // caller. A null list becomes empty, and the thread then only logs its finish.
        final List<String> keyspaces = getKeyspaces() != null ? getKeyspaces() : Collections.<String>emptyList();
        // Keyspaces are upgraded one after another. A failing keyspace is logged and the next one
        // is still tried.
        Thread upgrade = new Thread(() -> {
            for (String keyspace : keyspaces) {
                try {
                    // The true argument keeps SSTables already of the current format as they are;
                    // numberOfCassandraThreads is passed as the job count.
                    storageServiceOperation("upgradeSSTables", new Object[]{keyspace, true, numberOfCassandraThreads, NO_TABLES},
                            new String[]{STRING, "boolean", "int", STRING_ARRAY});
                } catch (Exception e) {
                    log.error("Unable to upgrade the SSTables of keyspace [{}]", keyspace, e);
                }
            }
            log.info("SSTables upgrade finished");
        }, "CassandraSSTablesUpgrade");
        // A daemon thread does not keep the JVM alive if the node shuts down mid-upgrade.
        upgrade.setDaemon(true);
        upgrade.start();
    }
}
