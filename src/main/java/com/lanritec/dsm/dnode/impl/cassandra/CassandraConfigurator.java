package com.lanritec.dsm.dnode.impl.cassandra;

import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.DdsServiceConfiguration;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The configuration the node's Cassandra is deployed and started with, from the node's settings
 * (dnode/...) and the decision data store service: where the distribution is unpacked, which of its
 * files are written again, the process's heap, Java and JVM options, and what goes into
 * cassandra.yaml and cassandra-rackdc.properties (cluster name, seeds, addresses, ports,
 * directories, data center and rack).
 */
public class CassandraConfigurator {

    static final int MAX_SEEDS = 3;

    private final DdsService service;
    private final CassandraSettingsProvider prpc;

    public CassandraConfigurator(DdsService service, CassandraSettingsProvider prpc) {
        this.service = service;
        this.prpc = prpc;
    }

    public Configuration getConfiguration(String desiredVersion) {
        return new Configuration(desiredVersion);
    }

    /**
     * Seeds are the server nodes of the service that are up, at most MAX_SEEDS of them; the first
     * node of a cluster is its own seed.
     */
    Set<String> seeds(String localAddress) {
        Set<String> seeds = new LinkedHashSet<>();
        for (MemberInfo node : service.getDeployment().getServerNodes()) {
            if (seeds.size() < MAX_SEEDS && StringUtils.isNotBlank(node.getAddress())
                    && (node.getState() == MemberInfo.MemberState.NORMAL || node.getState() == MemberInfo.MemberState.JOINING)) {
                seeds.add(node.getAddress());
            }
        }
        if (seeds.isEmpty()) {
            seeds.add(localAddress);
        }
        return seeds;
    }

    /**
     * The settings of one deployment of Cassandra of the given version.
     */
    public class Configuration implements CassandraDistributionSettingsProvider {

        private final String version;
        private final DdsServiceConfiguration serviceConfiguration;

        Configuration(String version) {
            this.version = version;
            this.serviceConfiguration = service.getConfiguration();
        }

        private String setting(String name, String defaultValue) {
            return prpc.getPrConfigSetting("dnode/" + name, defaultValue);
        }

        private boolean flag(String name, boolean defaultValue) {
            return prpc.getBoolPrConfigSetting("dnode/" + name, defaultValue);
        }

        @Override
        public File getUnpackPath() {
            return new File(setting("cassandra_install_dir", "cassandra")).getAbsoluteFile();
        }

        /**
         * Cassandra runs in the foreground, so its output is that of the child process.
         */
        @Override
        public String[] getCommandLine() {
            return new String[]{new File(new File(getUnpackPath(), "bin"), "cassandra").getPath(), "-f"};
        }

        @Override
        public boolean getForceUnpack() {
            return flag("cassandra_force_unpack", false);
        }

        @Override
        public String getCassandraLoggingDirectory() {
            return setting("cassandra_log_dir", new File(getUnpackPath(), "logs").getPath());
        }

        @Override
        public int getCassandraResponseTimeoutMillis() {
            return prpc.getIntPrConfigSetting("dnode/cassandra_response_timeout_ms", 5000);
        }

        @Override
        public boolean getOverwriteCassandraYaml() {
            return flag("cassandra_overwrite_yaml", true);
        }

        @Override
        public boolean getOverwriteCassandraLogging() {
            return flag("cassandra_overwrite_logging", false);
        }

        @Override
        public boolean getOverwriteCassandraEnv() {
            return flag("cassandra_overwrite_env", true);
        }

        @Override
        public boolean getOverwriteCassandraNodetool() {
            return flag("cassandra_overwrite_nodetool", true);
        }

        @Override
        public boolean getOverwriteCassandraRackDC() {
            return flag("cassandra_overwrite_rackdc", true);
        }

        @Override
        public boolean isCassandraClusterExternal() {
            return serviceConfiguration.isClusterExternal();
        }

        @Override
        public String[] getExternalCassandraNodes() {
            return serviceConfiguration.getCassandraHosts();
        }

        @Override
        public String getExternalCassandraPort() {
            return String.valueOf(serviceConfiguration.getCassandraCQLPort());
        }

        @Override
        public String getMaxHeapSize() {
            return setting("cassandra_max_heap_size", "");
        }

        @Override
        public String getHeapNewSize() {
            return setting("cassandra_heap_new_size", "");
        }

        @Override
        public String getCassandraJavaHome() {
            return setting("cassandra_java_home", System.getProperty("java.home"));
        }

        @Override
        public String getCassandraNodeToReplace() {
            return setting("cassandra_node_to_replace", "");
        }

        @Override
        public String getCustomJVMOpts() {
            return setting("cassandra_jvm_opts", "");
        }

        @Override
        public boolean hasReplacementNodeData() {
            return StringUtils.isNotBlank(getCassandraNodeToReplace());
        }

        @Override
        public boolean allowBootstrapWithInconsistentReplica() {
            return prpc.allowBootstrapWithInconsistentReplica();
        }

        @Override
        public File getDefaultStorageFile() {
            return prpc.getDefaultStorageFile();
        }

        @Override
        public boolean isCassandraCustomJavaHome() {
            return flag("cassandra_custom_java_home", false);
        }

        @Override
        public Optional<String> getCassandraVersion() {
            return Optional.ofNullable(StringUtils.trimToNull(version));
        }

        @Override
        public boolean isCassandraUpgradeSSTables() {
            return flag("cassandra_upgrade_sstables", false);
        }

        @Override
        public int getCassandraUpgradeSSTablesJobs() {
            return prpc.getIntPrConfigSetting("dnode/cassandra_upgrade_sstables_jobs", 2);
        }

        @Override
        public boolean isCassandraJmxAuthenticationEnabled() {
            return flag("cassandra_jmx_authentication", false);
        }

        public String getClusterName() {
            return setting("cassandra_cluster_name", "Decision Data Store");
        }

        public String getListenAddress() {
            return prpc.getLocalInetAddress().getHostAddress();
        }

        public Set<String> getSeeds() {
            return seeds(getListenAddress());
        }

        public int getNativeTransportPort() {
            return serviceConfiguration.getCassandraCQLPort();
        }

        public List<String> getDataFileDirectories() {
            List<String> directories = new ArrayList<>();
            for (Path directory : prpc.getCassandraDataDirectories()) {
                directories.add(directory.toAbsolutePath().toString());
            }
            return directories;
        }

        public File getStorageDirectory(String name) {
            return new File(getDefaultStorageFile(), name);
        }

        public String getDataCenter() {
            return StringUtils.defaultString(prpc.getCassandraDataCenter(), "datacenter1");
        }

        public String getRack() {
            return StringUtils.defaultString(prpc.getCassandraRack(), "rack1");
        }

        public long getStartupTimeoutMillis() {
            return prpc.getLongPrConfigSetting("dnode/cassandra_startup_timeout_ms", 1_800_000L);
        }
    }
}
