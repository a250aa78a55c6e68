package com.lanritec.dsm.dnode.impl.cassandra;

import com.lanritec.dsm.dnode.api.prpc.service.managedprocess.ManagedProcessConfiguration;

import java.io.File;
import java.util.Optional;

/**
 * container for all Cassandra specific parameters. Provides all parameters which fine tune Cassandra distribution depending on our needs.
 */
public interface CassandraDistributionSettingsProvider extends ManagedProcessConfiguration {

    /**
     * get Cassandra logging directory
     *
     * @return folder where logging should go
     */
    String getCassandraLoggingDirectory();

    /**
     * how long Cassandra will wait for response from nodes
     *
     * @return response timeout in milliseconds
     */
    int getCassandraResponseTimeoutMillis();

    /**
     * should we overwrite Cassandra YAML at every system restart
     *
     * @return true if we want to overwrite YAML file
     */
    boolean getOverwriteCassandraYaml();

    /**
     * should we overwrite Cassandra's logging configuration
     *
     * @return true if we want to override logging configuration at every system start
     */
    boolean getOverwriteCassandraLogging();

    /**
     * is Cassandra bundled with ZIP going to override existing Cassandra env script
     *
     * @return true if we want to overwrite existing Cassandra env script
     */
    boolean getOverwriteCassandraEnv();

    /**
     * is Cassandra bundled with ZIP going to override existing Cassandra nodetool script
     *
     * @return true if we want to overwrite existing Cassandra nodetool script
     */
    boolean getOverwriteCassandraNodetool();

    /**
     * should we overwrite existing cassandra-rackdc.properties file
     *
     * @return true if we want to overwrite rackdc properties
     */
    boolean getOverwriteCassandraRackDC();

    /**
     * is Cassandra cluster external or do we have to turn on/off embedded
     *
     * @return true if we use external Cassandra cluster
     */
    boolean isCassandraClusterExternal();

    /**
     * if Cassandra is external cluster what IPs to be put in Cassandra YAML
     *
     * @return array of IP addresses of external Cassandra cluster
     */
    String[] getExternalCassandraNodes();

    /**
     * get port on which external Cassandra is running
     *
     * @return port number of external Cassandra
     */
    String getExternalCassandraPort();

    /**
     * get maximum heap size allowed for Cassandra
     *
     * @return cassandra max heap size in MB
     */
    String getMaxHeapSize();

    /**
     * get heap new size for Cassandra
     *
     * @return Cassandra max heap new size in MB
     */
    String getHeapNewSize();

    /**
     * explicit JAVA_HOME to run Cassandra. Only used if flag isCassandraCustomJavaHome is set to true
     *
     * @return path to JAVA_HOME Cassandra needs to run with e.g /usr/lib/jvm/java-8
     */
    String getCassandraJavaHome();

    /**
     * Address of the node this one takes over from when started as a replacement.
     */
    String getCassandraNodeToReplace();

    /**
     * Extra JVM options passed to the Cassandra process as given.
     */
    String getCustomJVMOpts();

    /**
     * Tells whether replacement data exists, which decides whether startup treats this node as
     * replacing another.
     */
    boolean hasReplacementNodeData();

    /**
     * When true, startup may go on despite an inconsistent replica instead of failing with
     * InconsistentReplicaDuringStartupException.
     */
    boolean allowBootstrapWithInconsistentReplica();

    /**
     * Local Cassandra data location; its existence is what cassandraDataExists checks, and its
     * path is the base name for data backups.
     */
    File getDefaultStorageFile();

    /**
     * flag controlling whether we want to use custom JAVA_HOME for Cassandra. This switch uses value provided by given JAVA_HOME
     * into env scripts. If false DNode's JAVA_HOME will be used with Cassandra.
     *
     * @return flag controlling usage of custom JAVA_HOME
     */
    boolean isCassandraCustomJavaHome();

    /**
     * Empty when no explicit Cassandra version is configured.
     */
    Optional<String> getCassandraVersion();

    /**
     * Whether SSTables should be rewritten after start; the job count below caps the parallel
     * rewriters.
     */
    boolean isCassandraUpgradeSSTables();

    int getCassandraUpgradeSSTablesJobs();

    /**
     * Whether JMX connections to Cassandra must authenticate.
     */
    boolean isCassandraJmxAuthenticationEnabled();
}
