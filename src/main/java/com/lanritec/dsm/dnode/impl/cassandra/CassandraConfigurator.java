/*
 * Turns the node's settings and the decision data store service into the values used to deploy and
 * start Cassandra. getConfiguration creates a Configuration for one version. It is an inner class
 * that reads the service configuration once, on creation, but asks the settings provider again on
 * every getter call. Cassandra.bootstrap reads it for the directories, the overwrite flags, the
 * files it writes and the startup timeout. seeds picks the seed addresses from the service's
 * server nodes.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.DdsServiceConfiguration;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The configuration the node's Cassandra is deployed and started with, from the node's settings
 * (dnode/...) and the decision data store service: the node's Cassandra directory
 * (dnode/cassandra_install_dir) and which of its files are written again, the daemon's JVM
 * (heap, Java, options, class path), and what goes into
 * cassandra.yaml and cassandra-rackdc.properties (cluster name, seeds, addresses, ports,
 * directories, data center and rack).
 */
public class CassandraConfigurator {

    /**
     * Upper bound on the seeds taken from the server nodes.
     */
    static final int MAX_SEEDS = 3;

    /** The module access the Cassandra daemon needs on Java 11 and later. */
    static final List<String> MODULE_ACCESS = Arrays.asList(
            "-Djdk.attach.allowAttachSelf=true",
            "--add-exports", "java.base/jdk.internal.misc=ALL-UNNAMED",
            "--add-exports", "java.base/jdk.internal.ref=ALL-UNNAMED",
            "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED",
            "--add-exports", "java.base/jdk.internal.util=ALL-UNNAMED",
            "--add-exports", "java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED",
            "--add-exports", "java.rmi/sun.rmi.registry=ALL-UNNAMED",
            "--add-exports", "java.rmi/sun.rmi.server=ALL-UNNAMED",
            "--add-exports", "java.sql/java.sql=ALL-UNNAMED",
            "--add-exports", "jdk.unsupported/sun.misc=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang.module=ALL-UNNAMED",
            "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED",
            "--add-opens", "java.base/jdk.internal.ref=ALL-UNNAMED",
            "--add-opens", "java.base/jdk.internal.reflect=ALL-UNNAMED",
            "--add-opens", "java.base/jdk.internal.math=ALL-UNNAMED",
            "--add-opens", "java.base/jdk.internal.module=ALL-UNNAMED",
            "--add-opens", "java.base/jdk.internal.util.jar=ALL-UNNAMED",
            "--add-opens", "jdk.management/com.sun.management.internal=ALL-UNNAMED",
            "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
            "--add-opens", "java.base/java.io=ALL-UNNAMED",
            "--add-opens", "java.base/java.nio=ALL-UNNAMED",
            "--add-opens", "java.base/java.util=ALL-UNNAMED",
            "--add-opens", "java.base/java.util.concurrent=ALL-UNNAMED",
            "--add-opens", "java.base/java.util.concurrent.atomic=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
            "--add-opens", "java.base/java.math=ALL-UNNAMED",
            "--add-opens", "java.base/java.net=ALL-UNNAMED");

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
        // Nodes are taken in the order the deployment returns them, and the first three with an
        // address and state NORMAL or JOINING are kept. For example, A normal, B in another state,
        // C joining, D and E normal give A, C, D. A repeated address counts once.
        Set<String> seeds = new LinkedHashSet<>();
        for (MemberInfo node : service.getDeployment().getServerNodes()) {
            if (seeds.size() < MAX_SEEDS && StringUtils.isNotBlank(node.getAddress())
                    && (node.getState() == MemberInfo.MemberState.NORMAL || node.getState() == MemberInfo.MemberState.JOINING)) {
                seeds.add(node.getAddress());
            }
        }
        // With no such node, as when the first node of a cluster starts, the local address is the
        // only seed.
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

        /**
         * The service configuration object is fetched once here, while the dnode settings are read
         * through prpc on every call.
         */
        Configuration(String version) {
            this.version = version;
            this.serviceConfiguration = service.getConfiguration();
        }

        /**
         * Prefixes the key, so setting("cassandra_log_dir", ...) reads "dnode/cassandra_log_dir".
         */
        private String setting(String name, String defaultValue) {
            return prpc.getPrConfigSetting("dnode/" + name, defaultValue);
        }

        private boolean flag(String name, boolean defaultValue) {
            return prpc.getBoolPrConfigSetting("dnode/" + name, defaultValue);
        }

        /**
         * The node's Cassandra directory: the working directory of the daemon, with its configuration
         * files under conf.
         */
        @Override
        public File getUnpackPath() {
            // A relative path, including the default "cassandra", is resolved against the node's
            // working directory.
            return new File(setting("cassandra_install_dir", "cassandra")).getAbsoluteFile();
        }

        /**
         * A JVM running the Cassandra daemon in the foreground, so its output is that of the child
         * process: the Java of the configured Java home (else the node's), the heap sizes (in MB)
         * when set, the module access Cassandra needs on Java 11 and later, the configuration files,
         * storage and log directories, the local JMX port the node manages it through, the node
         * replaced and bootstrapping from inconsistent replicas when set, the custom JVM options,
         * and the class path that holds the Cassandra library (dnode/cassandra_classpath, the node's
         * own by default).
         */
        @Override
        public String[] getCommandLine() {
            // With the custom flag on, getCassandraJavaHome is used, and it falls back to the
            // node's java.home when no home is set.
            String javaHome = isCassandraCustomJavaHome() ? getCassandraJavaHome() : System.getProperty("java.home");
            List<String> command = new ArrayList<>();
            command.add(new File(new File(javaHome, "bin"), "java").getPath());
            // One size serves as both initial and maximum heap, e.g. "4096" gives -Xms4096M
            // -Xmx4096M; an unset or blank value adds no heap options.
            if (StringUtils.isNotBlank(getMaxHeapSize())) {
                command.add("-Xms" + getMaxHeapSize() + "M");
                command.add("-Xmx" + getMaxHeapSize() + "M");
            }
            if (StringUtils.isNotBlank(getHeapNewSize())) {
                command.add("-Xmn" + getHeapNewSize() + "M");
            }
            command.addAll(MODULE_ACCESS);
            File conf = new File(getUnpackPath(), "conf");
            // The configuration files are passed as file URIs in the conf directory, the same
            // files Cassandra.bootstrap writes.
            command.add("-Dcassandra.config=" + new File(conf, "cassandra.yaml").toURI());
            command.add("-Dcassandra-rackdc.properties=" + new File(conf, "cassandra-rackdc.properties").toURI());
            command.add("-Dcassandra-foreground=yes");
            command.add("-Dcassandra.storagedir=" + getDefaultStorageFile().getPath());
            command.add("-Dcassandra.logdir=" + getCassandraLoggingDirectory());
            // Defaults to 7199 when dnode/cassandra_jmx_port is unset.
            command.add("-Dcassandra.jmx.local.port=" + prpc.getIntPrConfigSetting("dnode/cassandra_jmx_port", 7199));
            if (hasReplacementNodeData()) {
                command.add("-Dcassandra.replace_address_first_boot=" + getCassandraNodeToReplace());
            }
            if (allowBootstrapWithInconsistentReplica()) {
                command.add("-Dcassandra.consistent.rangemovement=false");
            }
            // Custom options are split on whitespace. Trimming first and skipping empty pieces
            // make a blank setting add nothing, since splitting "" yields one empty string.
            for (String option : getCustomJVMOpts().trim().split("\\s+")) {
                if (!option.isEmpty()) {
                    command.add(option);
                }
            }
            // The class path and main class come last, because the java launcher treats everything
            // after the main class as program arguments.
            command.add("-cp");
            command.add(setting("cassandra_classpath", System.getProperty("java.class.path")));
            command.add("org.apache.cassandra.service.CassandraDaemon");
            return command.toArray(new String[0]);
        }

        @Override
        public boolean getForceUnpack() {
            return flag("cassandra_force_unpack", false);
        }

        @Override
        public String getCassandraLoggingDirectory() {
            // Defaults to logs under the Cassandra directory.
            return setting("cassandra_log_dir", new File(getUnpackPath(), "logs").getPath());
        }

        @Override
        public int getCassandraResponseTimeoutMillis() {
            return prpc.getIntPrConfigSetting("dnode/cassandra_response_timeout_ms", 5000);
        }

        @Override
        public boolean getOverwriteCassandraYaml() {
            // The overwrite flags default to true except for logging; bootstrap consults the yaml
            // and rack flags.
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
            // The service's CQL port as text, the same port written as native_transport_port.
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
            // A blank or unset node to replace means no replacement, so the command line adds no
            // replace option.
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
            // A blank version becomes empty, e.g. "  " gives Optional.empty(), and bootstrap then
            // uses the deployment's desired version.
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
            // The local address is written as both listen and client address and is also the
            // fallback seed.
            return prpc.getLocalInetAddress().getHostAddress();
        }

        public Set<String> getSeeds() {
            return seeds(getListenAddress());
        }

        public int getNativeTransportPort() {
            return serviceConfiguration.getCassandraCQLPort();
        }

        public List<String> getDataFileDirectories() {
            // Absolute paths, so the yaml and the directory creation don't depend on the daemon's
            // working directory.
            List<String> directories = new ArrayList<>();
            for (Path directory : prpc.getCassandraDataDirectories()) {
                directories.add(directory.toAbsolutePath().toString());
            }
            return directories;
        }

        public File getStorageDirectory(String name) {
            // Children of the default storage file, e.g. commitlog, saved_caches and hints as used
            // by writeYaml.
            return new File(getDefaultStorageFile(), name);
        }

        public String getDataCenter() {
            // These defaults apply only to the rack file, when the provider returns null; the
            // cluster factory uses no such default.
            return StringUtils.defaultString(prpc.getCassandraDataCenter(), "datacenter1");
        }

        public String getRack() {
            return StringUtils.defaultString(prpc.getCassandraRack(), "rack1");
        }

        public long getStartupTimeoutMillis() {
            // Defaults to 1,800,000 ms, which is 30 minutes.
            return prpc.getLongPrConfigSetting("dnode/cassandra_startup_timeout_ms", 1_800_000L);
        }
    }
}
