/*
 * Starts the node's Cassandra daemon as a child process and blocks until it serves. bootstrap
 * first asks management for the operation mode, and returns or only waits when Cassandra already
 * runs or is starting. Otherwise it writes cassandra.yaml and cassandra-rackdc.properties where
 * they are missing or meant to be overwritten, creates the data and log directories, and starts
 * the process. It then hands the process and its captured output to awaitNormal, which polls once
 * a second until it sees the inconsistent-replica message, an ended process or the NORMAL mode, or
 * the timeout runs out.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.prpc.service.managedprocess.ManagedProcess;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraManagement.Mode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The node's own Cassandra, run as a child JVM of the node: the Cassandra daemon of the Cassandra
 * library on the node's class path (org.apache.cassandra:cassandra-all), started in the foreground
 * with cassandra.yaml and cassandra-rackdc.properties written from the configuration under the
 * node's Cassandra directory; the node waits until the storage service reports NORMAL over JMX.
 */
public class Cassandra {

    private static final Logger log = LoggerFactory.getLogger(Cassandra.class);

    private static final String HUMAN_READABLE_PROCESS_NAME = "Apache Cassandra";
    /** What Cassandra logs when a node cannot bootstrap because a replica it streams from is down. */
    static final String INCONSISTENT_REPLICA_MESSAGE = "A node required to move the data consistently is down";
    /**
     * Pause between two polls in awaitNormal; with the default startup timeout of 1,800,000 ms
     * that is at most about 1,800 polls.
     */
    private static final long POLL_MILLIS = 1000;

    private final CassandraManagement management;
    private final CassandraSettingsProvider prpc;

    public Cassandra(CassandraManagement management, CassandraSettingsProvider prpc) {
        this.management = management;
        this.prpc = prpc;
    }

    /**
     * Starts Cassandra unless it already runs, and waits until it is NORMAL.
     *
     * @throws InconsistentReplicaDuringStartupException when the node cannot bootstrap from consistent replicas
     * @throws DNodeException when Cassandra does not start
     */
    public void bootstrap(CassandraConfigurator.Configuration configuration, CassandraDeploymentInfo deploymentInfo) {
        // Any mode other than NORMAL, STARTING and JOINING leads to a fresh start below.
        Mode mode = management.getOperationMode();
        if (mode == Mode.NORMAL) {
            log.info("Cassandra is already running");
            return;
        }
        if (mode == Mode.STARTING || mode == Mode.JOINING) {
            log.info("Cassandra is already starting, waiting for it");
            // No process or output is known here, so only the operation mode and the timeout end
            // the wait.
            awaitNormal(null, null, configuration.getStartupTimeoutMillis());
            return;
        }
        // A blank configured version falls back to the deployment's desired version; here the
        // version is only logged.
        String version = configuration.getCassandraVersion().orElse(deploymentInfo.getDesiredVersion());
        File installation = configuration.getUnpackPath();
        // Filled by the post-start processor once the process runs, so awaitNormal can see it end;
        // if it stays null, the liveness check is skipped.
        AtomicReference<Process> process = new AtomicReference<>();
        ManagedProcess managedProcess = new ManagedProcess.Builder(HUMAN_READABLE_PROCESS_NAME,
                Collections.<String>emptyList(), configuration)
                .withEnvironmentSettings(environment(configuration))
                .withPostStartProcessor((started, output) -> process.set(started))
                .build();
        ManagedProcess.ProcessOutput output = null;
        try {
            File conf = new File(installation, "conf");
            conf.mkdirs();
            File yaml = new File(conf, "cassandra.yaml");
            // A missing file is always written. An existing one is rewritten only with the
            // overwrite flag, and writeYaml then keeps its other keys.
            if (!yaml.exists() || configuration.getOverwriteCassandraYaml()) {
                writeYaml(yaml, configuration);
            }
            File rackDc = new File(conf, "cassandra-rackdc.properties");
            if (!rackDc.exists() || configuration.getOverwriteCassandraRackDC()) {
                writeRackDc(rackDc, configuration);
            }
            // Created before the start so the daemon finds its data and log directories.
            for (String directory : configuration.getDataFileDirectories()) {
                new File(directory).mkdirs();
            }
            new File(configuration.getCassandraLoggingDirectory()).mkdirs();

            log.info("Starting Cassandra {} in [{}]", version, installation);
            // If start fails, output stays null and finally has nothing to stop; otherwise
            // capturing is stopped whether the wait succeeds or throws.
            output = managedProcess.start(installation, true);
            awaitNormal(process.get(), output, configuration.getStartupTimeoutMillis());
            log.info("Cassandra {} is running", version);
        } catch (IOException e) {
            throw new DNodeException("Unable to start Cassandra", e);
        } finally {
            if (output != null) {
                output.stopCapturing();
            }
        }
    }

    private void awaitNormal(Process process, ManagedProcess.ProcessOutput output, long timeoutMillis) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeoutMillis) {
            // Checked before liveness, so a daemon that logged the message and already exited
            // still raises InconsistentReplicaDuringStartupException. The error log is taken
            // before the daemon is stopped through management.
            if (output != null && output.getLogs().contains(INCONSISTENT_REPLICA_MESSAGE)) {
                String logs = errorLog(output);
                management.stopDeamon();
                throw new InconsistentReplicaDuringStartupException(logs);
            }
            if (process != null && !process.isAlive()) {
                throw new DNodeException("Cassandra ended during startup with exit code " + process.exitValue() + ": " + errorLog(output));
            }
            // Only the mode decides success; reaching NORMAL ends the loop at once, without a
            // further sleep.
            if (management.getOperationMode() == Mode.NORMAL) {
                return;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DNodeException("Interrupted while waiting for Cassandra to start", e);
            }
        }
        // Reached once the elapsed time reaches the timeout without NORMAL; the captured output is
        // appended only when a process was started here.
        throw new DNodeException("Cassandra did not start within " + timeoutMillis + " ms"
                + (output != null ? ": " + errorLog(output) : ""));
    }

    private static String errorLog(ManagedProcess.ProcessOutput output) {
        // Prefers the error stream; when nothing was written to it, the regular logs are returned
        // instead.
        return output.getErrorLog().isEmpty() ? output.getLogs() : output.getErrorLog();
    }

    /**
     * The environment of the Cassandra process: its Java home when a custom one is configured.
     */
    static Map<String, String> environment(CassandraDistributionSettingsProvider configuration) {
        Map<String, String> environment = new HashMap<>();
        // JAVA_HOME is set only when the custom flag is on and a non-blank home is configured;
        // otherwise the map is empty.
        if (configuration.isCassandraCustomJavaHome() && StringUtils.isNotBlank(configuration.getCassandraJavaHome())) {
            environment.put("JAVA_HOME", configuration.getCassandraJavaHome());
        }
        return environment;
    }

    /**
     * Sets the node's own values in the distribution's cassandra.yaml and keeps the rest.
     */
    @SuppressWarnings("unchecked")
    static void writeYaml(File yamlFile, CassandraConfigurator.Configuration configuration) throws IOException {
        // Starts from the existing file's keys in their order, so settings the node doesn't set
        // survive a rewrite. A missing file, or one that holds no mapping, gives an empty start.
        Yaml yaml = newYaml();
        Map<String, Object> settings = new LinkedHashMap<>();
        if (yamlFile.isFile()) {
            try (InputStream in = new FileInputStream(yamlFile)) {
                Object loaded = yaml.load(in);
                if (loaded instanceof Map) {
                    settings.putAll((Map<String, Object>) loaded);
                }
            }
        }
        // cluster_name and the keys below it are always overwritten. The four putIfAbsent defaults
        // only fill keys the file lacks; for example, an existing num_tokens of 256 is kept.
        settings.put("cluster_name", configuration.getClusterName());
        settings.putIfAbsent("num_tokens", 16);
        settings.putIfAbsent("partitioner", "org.apache.cassandra.dht.Murmur3Partitioner");
        settings.putIfAbsent("commitlog_sync", "periodic");
        settings.putIfAbsent("commitlog_sync_period", "10000ms");
        Map<String, Object> seedParameters = new LinkedHashMap<>();
        seedParameters.put("seeds", String.join(",", configuration.getSeeds()));
        Map<String, Object> seedProvider = new LinkedHashMap<>();
        seedProvider.put("class_name", "org.apache.cassandra.locator.SimpleSeedProvider");
        seedProvider.put("parameters", Collections.singletonList(seedParameters));
        settings.put("seed_provider", Collections.singletonList(seedProvider));
        settings.put("listen_address", configuration.getListenAddress());
        // The listen address also serves as the address clients connect to.
        settings.put("rpc_address", configuration.getListenAddress());
        settings.put("native_transport_port", configuration.getNativeTransportPort());
        settings.put("start_native_transport", true);
        settings.put("endpoint_snitch", "GossipingPropertyFileSnitch");
        settings.put("authenticator", "PasswordAuthenticator");
        settings.put("authorizer", "CassandraAuthorizer");
        settings.put("data_file_directories", configuration.getDataFileDirectories());
        settings.put("commitlog_directory", configuration.getStorageDirectory("commitlog").getPath());
        settings.put("saved_caches_directory", configuration.getStorageDirectory("saved_caches").getPath());
        settings.put("hints_directory", configuration.getStorageDirectory("hints").getPath());
        // Timeouts are written as a duration string, e.g. 5000 becomes "5000ms".
        settings.put("read_request_timeout", configuration.getCassandraResponseTimeoutMillis() + "ms");
        settings.put("range_request_timeout", configuration.getCassandraResponseTimeoutMillis() + "ms");
        settings.put("write_request_timeout", configuration.getCassandraResponseTimeoutMillis() + "ms");
        // Writes the whole file anew in UTF-8 from the merged map.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(yamlFile), StandardCharsets.UTF_8)) {
            yaml.dump(settings, out);
        }
    }

    private static Yaml newYaml() {
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps and lists as indented lines rather than inline brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    static void writeRackDc(File file, CassandraConfigurator.Configuration configuration) throws IOException {
        Properties properties = new Properties();
        // Replaces the whole file; only dc and rack are written, under a comment header.
        properties.setProperty("dc", configuration.getDataCenter());
        properties.setProperty("rack", configuration.getRack());
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Data center and rack of this node");
        }
    }
}
