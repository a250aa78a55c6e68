/*
 * Builds the node's Hazelcast configuration from flat properties in toConfig, then starts the
 * member before anything uses it. The constructor then binds a distributed engine, optionally
 * loads data sets, and only as its last step publishes the manager in the static field that
 * runOnLocalEngine reads. runOnLocalEngine brackets each request with activityStart and
 * activityEnd on the shared serviceActivity. shutdown unregisters the manager and stops the member
 * after the superclass's shutdown.
 */
package com.lanritec.decision.vbd.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.lanritec.decision.vbd.hazelcast.collection.DistributedHazelcastServiceEngine;
import com.lanritec.decision.vbd.prpcconfig.PRPCConfig;
import com.lanritec.decision.vbd.prpcconfig.PRPCConfigException;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.decision.vbd.service.engine.AbstractVBDEngineManager;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.engine.VBDServiceActivity;
import com.lanritec.belvarex.data.external.access.ConnectionManager;

import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine manager of a VBD server node: starts the node's Hazelcast member (from the Hazelcast
 * properties the factory read from the settings), binds the node's store engine to it, loads the
 * VBD data sets of the rules into it and makes the engine the one that the client requests sent
 * to this node run on. Shutdown waits for the requests still running and leaves the cluster.
 */
public class HazelcastManager extends AbstractVBDEngineManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(HazelcastManager.class);

    /** Hazelcast properties that are no Hazelcast system property but the member's own settings. */
    public static final String INSTANCE_NAME = "instance-name";
    public static final String GROUP_NAME = "group-name";
    public static final String PORT = "port";
    public static final String PORT_AUTO_INCREMENT = "port-auto-increment";
    public static final String MEMBERS = "members";

    /** Service property: whether the VBD data sets of the rules are loaded when the node starts. */
    public static final String LOAD_ON_START = "load-collections-on-start";

    /** The manager whose engine the client requests that reach this node run on. */
    private static volatile HazelcastManager local;

    private final PRPCConfig config;
    private final HazelcastInstance hazelcastInstance;

    public HazelcastManager(VBDEngine engine, ConnectionManager connectionManager, PRPCConfig config,
            Properties hazelcastProperties, Properties serviceProperties, VBDServiceActivity serviceActivity) {
        // The connectionManager argument is not passed on or stored.
        super(engine, serviceActivity);
        // The store keeps its collections in the cluster's memory: the data layer's connections
        // are not used by it.
        this.config = config;
        // The member has to exist before the engine can be bound to it below.
        this.hazelcastInstance = Hazelcast.newHazelcastInstance(toConfig(hazelcastProperties));
        // Only a DistributedHazelcastServiceEngine is bound to the member; other engines are used
        // as given.
        if (engine instanceof DistributedHazelcastServiceEngine) {
            ((DistributedHazelcastServiceEngine) engine).start(hazelcastInstance);
        }
        // Loading is skipped only when the property parses as false; a missing property means
        // load.
        if (Boolean.parseBoolean(serviceProperties.getProperty(LOAD_ON_START, "true"))) {
            loadDataSets();
        }
        // Published last, so requests arriving during startup see null and are refused. The
        // volatile write also makes the fully built manager visible to other threads.
        local = this;
    }

    static Config toConfig(Properties hazelcastProperties) {
        // Defaults: instance name "vbd", group "vbd", port 5751, with port auto-increment on. A
        // non-numeric port throws NumberFormatException.
        Config hazelcastConfig = new Config(hazelcastProperties.getProperty(INSTANCE_NAME, "vbd"));
        hazelcastConfig.getGroupConfig().setName(hazelcastProperties.getProperty(GROUP_NAME, "vbd"));
        hazelcastConfig.getNetworkConfig().setPort(Integer.parseInt(hazelcastProperties.getProperty(PORT, "5751")));
        hazelcastConfig.getNetworkConfig().setPortAutoIncrement(
                Boolean.parseBoolean(hazelcastProperties.getProperty(PORT_AUTO_INCREMENT, "true")));
        JoinConfig join = hazelcastConfig.getNetworkConfig().getJoin();
        // Multicast is always off, so members find each other only through the TCP/IP list.
        join.getMulticastConfig().setEnabled(false);
        String members = hazelcastProperties.getProperty(MEMBERS, "");
        // TCP/IP join is enabled only when the members property is non-empty. Without it, neither
        // join mechanism is on. A value of only blanks still enables TCP/IP, but adds no members.
        join.getTcpIpConfig().setEnabled(!members.isEmpty());
        // " a:5751, ,b " adds "a:5751" and "b"; blank entries are skipped.
        for (String member : members.split(",")) {
            if (!member.trim().isEmpty()) {
                join.getTcpIpConfig().addMember(member.trim());
            }
        }
        // Only keys starting with "hazelcast." are passed on as Hazelcast properties. The member
        // settings above, such as port, are not passed on.
        for (Map.Entry<Object, Object> property : hazelcastProperties.entrySet()) {
            String name = property.getKey().toString();
            if (name.startsWith("hazelcast.")) {
                hazelcastConfig.setProperty(name, property.getValue().toString());
            }
        }
        return hazelcastConfig;
    }

    /**
     * Makes sure each VBD data set of the rules has its collection on the node.
     */
    private void loadDataSets() {
        try {
            // getValidDataSets can throw PRPCConfigException, which is handled below.
            String[] dataSets = config.getValidDataSets().toArray(new String[0]);
            // Skips the engine call entirely when the rules name no data sets.
            if (dataSets.length > 0) {
                engine.loadCollections(dataSets);
            }
        } catch (PRPCConfigException e) {
            // Failing to read the rules only logs a warning, and the node starts without loading.
            // Exceptions thrown by loadCollections are not caught and abort construction.
            LOGGER.warn("VBD data sets could not be read from the rules on start", e);
        }
    }

    /**
     * Runs a client request's work on the engine of this node, counted as service activity so that
     * shutdown waits for it.
     *
     * @throws VBDServiceNotActiveException when no VBD server runs on this node or it is shutting down
     */
    public static <R> R runOnLocalEngine(Function<VBDEngine, R> work) {
        // Reads the volatile field once, so the checks and the work below use the same manager
        // even if shutdown clears the field meanwhile.
        HazelcastManager manager = local;
        if (manager == null || manager.isShutdown()) {
            throw new VBDServiceNotActiveException("No VBD server is running on this node");
        }
        // Started before the try, so the matching end in finally runs only for a started activity
        // and keeps the count balanced even when the work throws.
        manager.serviceActivity.activityStart();
        try {
            return work.apply(manager.engine);
        } finally {
            manager.serviceActivity.activityEnd();
        }
    }

    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    @Override
    public void shutdown() {
        // Runs the superclass shutdown first, so work that is still counted finishes before the
        // member goes away.
        super.shutdown();
        // Clears the field only if it still points here, so shutting down an older manager never
        // unregisters a newer one.
        if (local == this) {
            local = null;
        }
        // Stopped last, after requests have finished and new ones are refused.
        hazelcastInstance.shutdown();
    }
}
