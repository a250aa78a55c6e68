/*
 * Gives typed access to the node's Cassandra settings, each read from the dnode/... configuration
 * through the inherited PrpcSettingsProvider getters, with a default when unset. List settings are
 * comma separated and parsed by one shared Splitter that trims entries and drops empty ones.
 * Values are read again on each call, and nothing is cached. The one piece of state, the
 * inconsistent-replica bootstrap flag, is static and so shared by every instance.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.datastax.driver.core.policies.ConstantSpeculativeExecutionPolicy;
import com.datastax.driver.core.policies.SpeculativeExecutionPolicy;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.DdsKeyspace;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The settings of the node's Cassandra (the decision data store) and of the clients that reach it,
 * read from the node's configuration (dnode/...), with the defaults a single local node needs.
 */
public class CassandraSettingsProvider extends PrpcSettingsProvider {

    static final String DEFAULT_STORAGE_DIRECTORY = "cassandra_data";
    static final String DATA_KEYSPACE = "data";

    /**
     * For example, " dc1, ,dc2 " splits into dc1 and dc2.
     */
    private static final Splitter LIST = Splitter.on(',').trimResults().omitEmptyStrings();

    /** Set while the node starts Cassandra again to recover from replicas found inconsistent. */
    private static volatile boolean bootstrapWithInconsistentReplica = false;

    public CassandraSettingsProvider() {
        super();
    }

    /**
     * Directory of the node's Cassandra files (dnode/cassandra_data_dir); cassandra_data in the
     * working directory when unset.
     */
    public File getDefaultStorageFile() {
        // A relative setting is resolved against the working directory.
        return new File(getPrConfigSetting("dnode/cassandra_data_dir", DEFAULT_STORAGE_DIRECTORY)).getAbsoluteFile();
    }

    /**
     * Directories Cassandra keeps its data in (dnode/cassandra_data_file_directories, comma
     * separated); the data directory under the storage file when unset.
     */
    public List<Path> getCassandraDataDirectories() {
        String configured = getPrConfigSetting("dnode/cassandra_data_file_directories", "");
        List<Path> directories = new ArrayList<>();
        for (String directory : LIST.split(configured)) {
            directories.add(Paths.get(directory));
        }
        if (directories.isEmpty()) {
            // Used only when the setting names no directory at all: <storage file>/data.
            directories.add(getDefaultStorageFile().toPath().resolve("data"));
        }
        return directories;
    }

    public String getCassandraJmxUrl() {
        String host = getPrConfigSetting("dnode/cassandra_jmx_host", "localhost");
        int port = getIntPrConfigSetting("dnode/cassandra_jmx_port", 7199);
        return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
    }

    /**
     * The data center of this node; null when not configured, so that the deployment's is used.
     */
    public String getCassandraDataCenter() {
        // An empty setting is also turned into null.
        return StringUtils.defaultIfEmpty(getPrConfigSetting("dnode/cassandra_datacenter", null), null);
    }

    /**
     * The rack of this node; null when not configured, so that the deployment's is used.
     */
    public String getCassandraRack() {
        return StringUtils.defaultIfEmpty(getPrConfigSetting("dnode/cassandra_rack", null), null);
    }

    /**
     * Data centers that keyspaces are replicated to (dnode/cassandra_datacenters); this node's
     * alone when unset.
     */
    public Set<String> getCassandraDataCenters() {
        // Duplicates collapse and the first order is kept. When neither setting is configured, the
        // result is empty.
        Set<String> dataCenters = ImmutableSet.copyOf(LIST.split(getPrConfigSetting("dnode/cassandra_datacenters", "")));
        if (dataCenters.isEmpty() && getCassandraDataCenter() != null) {
            return ImmutableSet.of(getCassandraDataCenter());
        }
        return dataCenters;
    }

    /**
     * Keyspaces replicated in the local data center only (dnode/cassandra_local_datacenter_keyspaces).
     */
    public Set<String> getLocalDataCenterKeyspaceNames() {
        return ImmutableSet.copyOf(LIST.split(getPrConfigSetting("dnode/cassandra_local_datacenter_keyspaces", "")));
    }

    /**
     * Prefix of the names of the keyspaces this cluster creates (dnode/cassandra_keyspaces_prefix).
     */
    public String getKeyspacePrefix() {
        return getPrConfigSetting("dnode/cassandra_keyspaces_prefix", "");
    }

    /**
     * Replication factor of a keyspace: dnode/cassandra_replication_factor/&lt;keyspace&gt;, else
     * dnode/cassandra_replication_factor, else 3.
     */
    public int getDefaultReplicationFactor(String keyspaceName) {
        int common = getIntPrConfigSetting("dnode/cassandra_replication_factor", 3);
        // The keyspace's own setting takes precedence over the common one: a common value of 4
        // with dnode/cassandra_replication_factor/data set to 2 gives 2 for data.
        return getIntPrConfigSetting("dnode/cassandra_replication_factor/" + keyspaceName, common);
    }

    /**
     * The keyspaces every node creates when missing, by name.
     */
    public Map<String, DdsKeyspace> getDefaultKeyspaces() {
        Map<String, DdsKeyspace> keyspaces = new LinkedHashMap<>();
        keyspaces.put(DATA_KEYSPACE, new DdsKeyspace(DATA_KEYSPACE));
        // The copy is immutable and keeps insertion order.
        return ImmutableMap.copyOf(keyspaces);
    }

    public String getCassandraUsername() {
        return getPrConfigSetting("dnode/cassandra_username", "dnode_ext");
    }

    public String getCassandraPassword() {
        return getPrConfigSetting("dnode/cassandra_password", "");
    }

    /**
     * The address Cassandra listens on (dnode/cassandra_listen_address); this host's otherwise.
     */
    public InetAddress getLocalInetAddress() {
        String configured = getPrConfigSetting("dnode/cassandra_listen_address", "");
        try {
            // Blank means this host's own address; an unresolvable name or host falls back to
            // loopback instead of failing.
            return StringUtils.isBlank(configured) ? InetAddress.getLocalHost() : InetAddress.getByName(configured);
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Seconds to wait for the node to answer a ping.
     */
    public int getCassandraPingTimeoutInSeconds() {
        return getIntPrConfigSetting("dnode/cassandra_ping_timeout", 10);
    }

    /**
     * Seconds a client waits for the decision data store service to come up.
     */
    public int getDdsServiceAwaitTimeout() {
        return getIntPrConfigSetting("dnode/dds_service_await_timeout", 300);
    }

    /**
     * Queries sent again to another replica when the first has not answered within
     * dnode/cassandra_speculative_execution_delay milliseconds, at most
     * dnode/cassandra_speculative_execution_max times; none when the delay is not set.
     */
    public Optional<SpeculativeExecutionPolicy> getCassandraClientSpeculativeExecutionPolicy() {
        long delay = getLongPrConfigSetting("dnode/cassandra_speculative_execution_delay", 0L);
        // Zero, the default, or a negative delay turns speculative execution off.
        if (delay <= 0) {
            return Optional.empty();
        }
        int maxExecutions = getIntPrConfigSetting("dnode/cassandra_speculative_execution_max", 2);
        return Optional.of(new ConstantSpeculativeExecutionPolicy(delay, maxExecutions));
    }

    /**
     * Whether the node saves its data store configuration to disk (dnode/save_dds_configuration).
     */
    public boolean isSaveDdsConfigurationEnabled() {
        return getBoolPrConfigSetting("dnode/save_dds_configuration", true);
    }

    public boolean allowBootstrapWithInconsistentReplica() {
        return bootstrapWithInconsistentReplica;
    }

    public void setBootstrapWithInconsistentReplica(boolean allow) {
        // Changes the flag for every instance, not just this one.
        bootstrapWithInconsistentReplica = allow;
    }
}
