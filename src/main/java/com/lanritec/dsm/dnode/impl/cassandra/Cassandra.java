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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The node's own Cassandra, run as a child process of the node from the Apache Cassandra binary
 * distribution (apache-cassandra-VERSION-bin.tar.gz, a resource under /resources/cassandra/): the
 * distribution is unpacked, cassandra.yaml and cassandra-rackdc.properties are written from the
 * configuration, Cassandra is started in the foreground and the node waits until its storage
 * service reports NORMAL over JMX.
 */
public class Cassandra {

    private static final Logger log = LoggerFactory.getLogger(Cassandra.class);

    private static final String HUMAN_READABLE_PROCESS_NAME = "Apache Cassandra";
    private static final String VERSION_MARKER = ".cassandra_version";
    /** What Cassandra logs when a node cannot bootstrap because a replica it streams from is down. */
    static final String INCONSISTENT_REPLICA_MESSAGE = "cassandra.consistent.rangemovement";
    private static final long POLL_MILLIS = 1000;

    private final CassandraManagement management;
    private final CassandraSettingsProvider prpc;

    public Cassandra(CassandraManagement management, CassandraSettingsProvider prpc) {
        this.management = management;
        this.prpc = prpc;
    }

    static String distributionResource(String version) {
        return "/resources/cassandra/apache-cassandra-" + version + "-bin.tar.gz";
    }

    /**
     * Starts Cassandra unless it already runs, and waits until it is NORMAL.
     *
     * @throws InconsistentReplicaDuringStartupException when the node cannot bootstrap from consistent replicas
     * @throws DNodeException when Cassandra does not start
     */
    public void bootstrap(CassandraConfigurator.Configuration configuration, CassandraDeploymentInfo deploymentInfo) {
        if (management.getOperationMode() == Mode.NORMAL) {
            log.info("Cassandra is already running");
            return;
        }
        String version = configuration.getCassandraVersion().orElse(deploymentInfo.getDesiredVersion());
        File installation = configuration.getUnpackPath();
        AtomicReference<Process> process = new AtomicReference<>();
        ManagedProcess managedProcess = new ManagedProcess.Builder(HUMAN_READABLE_PROCESS_NAME,
                Collections.singletonList(distributionResource(version)), configuration)
                .withFilesToOmit(filesToOmit(configuration))
                .withEnvironmentSettings(environment(configuration))
                .withPostStartProcessor((started, output) -> process.set(started))
                .build();

        boolean otherVersion = !version.equals(installedVersion(installation));
        List<String> unpacked = managedProcess.unpack(installation, otherVersion || !new File(installation, "bin").exists());
        ManagedProcess.ProcessOutput output = null;
        try {
            if (!unpacked.isEmpty()) {
                Files.write(new File(installation, VERSION_MARKER).toPath(), version.getBytes(StandardCharsets.UTF_8));
            }
            File conf = new File(installation, "conf");
            if (!unpacked.isEmpty() || configuration.getOverwriteCassandraYaml()) {
                writeYaml(new File(conf, "cassandra.yaml"), configuration);
            }
            if (!unpacked.isEmpty() || configuration.getOverwriteCassandraRackDC()) {
                writeRackDc(new File(conf, "cassandra-rackdc.properties"), configuration);
            }
            for (String directory : configuration.getDataFileDirectories()) {
                new File(directory).mkdirs();
            }
            new File(configuration.getCassandraLoggingDirectory()).mkdirs();

            log.info("Starting Cassandra {} from [{}]", version, installation);
            output = managedProcess.start(new File(installation, "bin"), true);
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
            if (output.getLogs().contains(INCONSISTENT_REPLICA_MESSAGE)) {
                String logs = errorLog(output);
                management.stopDeamon();
                throw new InconsistentReplicaDuringStartupException(logs);
            }
            if (process != null && !process.isAlive()) {
                throw new DNodeException("Cassandra ended during startup with exit code " + process.exitValue() + ": " + errorLog(output));
            }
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
        throw new DNodeException("Cassandra did not start within " + timeoutMillis + " ms: " + errorLog(output));
    }

    private static String errorLog(ManagedProcess.ProcessOutput output) {
        return output.getErrorLog().isEmpty() ? output.getLogs() : output.getErrorLog();
    }

    private static String installedVersion(File installation) {
        File marker = new File(installation, VERSION_MARKER);
        try {
            return marker.isFile() ? new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Files of the distribution that are kept as they are when they exist already.
     */
    static List<String> filesToOmit(CassandraDistributionSettingsProvider configuration) {
        List<String> omit = new ArrayList<>();
        if (!configuration.getOverwriteCassandraYaml()) {
            omit.add("cassandra.yaml");
        }
        if (!configuration.getOverwriteCassandraLogging()) {
            omit.add("logback.xml");
        }
        if (!configuration.getOverwriteCassandraEnv()) {
            omit.add("cassandra-env.sh");
        }
        if (!configuration.getOverwriteCassandraNodetool()) {
            omit.add("nodetool");
        }
        if (!configuration.getOverwriteCassandraRackDC()) {
            omit.add("cassandra-rackdc.properties");
        }
        return omit;
    }

    /**
     * The environment Cassandra's scripts read: heap sizes (both or neither), Java home, log
     * directory, JMX mode and the extra JVM options (the node replaced, bootstrapping from
     * inconsistent replicas).
     */
    static Map<String, String> environment(CassandraDistributionSettingsProvider configuration) {
        Map<String, String> environment = new HashMap<>();
        if (StringUtils.isNotBlank(configuration.getMaxHeapSize()) && StringUtils.isNotBlank(configuration.getHeapNewSize())) {
            environment.put("MAX_HEAP_SIZE", configuration.getMaxHeapSize() + "M");
            environment.put("HEAP_NEWSIZE", configuration.getHeapNewSize() + "M");
        }
        if (configuration.isCassandraCustomJavaHome() && StringUtils.isNotBlank(configuration.getCassandraJavaHome())) {
            environment.put("JAVA_HOME", configuration.getCassandraJavaHome());
        }
        environment.put("CASSANDRA_LOG_DIR", configuration.getCassandraLoggingDirectory());
        environment.put("LOCAL_JMX", configuration.isCassandraJmxAuthenticationEnabled() ? "no" : "yes");
        StringBuilder jvmOptions = new StringBuilder(StringUtils.defaultString(configuration.getCustomJVMOpts()));
        if (configuration.hasReplacementNodeData()) {
            jvmOptions.append(" -Dcassandra.replace_address_first_boot=").append(configuration.getCassandraNodeToReplace());
        }
        if (configuration.allowBootstrapWithInconsistentReplica()) {
            jvmOptions.append(" -Dcassandra.consistent.rangemovement=false");
        }
        if (jvmOptions.toString().trim().length() > 0) {
            environment.put("JVM_EXTRA_OPTS", jvmOptions.toString().trim());
        }
        return environment;
    }

    /**
     * Sets the node's own values in the distribution's cassandra.yaml and keeps the rest.
     */
    @SuppressWarnings("unchecked")
    static void writeYaml(File yamlFile, CassandraConfigurator.Configuration configuration) throws IOException {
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
        settings.put("cluster_name", configuration.getClusterName());
        Map<String, Object> seedParameters = new LinkedHashMap<>();
        seedParameters.put("seeds", String.join(",", configuration.getSeeds()));
        Map<String, Object> seedProvider = new LinkedHashMap<>();
        seedProvider.put("class_name", "org.apache.cassandra.locator.SimpleSeedProvider");
        seedProvider.put("parameters", Collections.singletonList(seedParameters));
        settings.put("seed_provider", Collections.singletonList(seedProvider));
        settings.put("listen_address", configuration.getListenAddress());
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
        settings.put("read_request_timeout_in_ms", configuration.getCassandraResponseTimeoutMillis());
        settings.put("range_request_timeout_in_ms", configuration.getCassandraResponseTimeoutMillis());
        settings.put("write_request_timeout_in_ms", configuration.getCassandraResponseTimeoutMillis());
        try (Writer out = new OutputStreamWriter(new FileOutputStream(yamlFile), StandardCharsets.UTF_8)) {
            yaml.dump(settings, out);
        }
    }

    private static Yaml newYaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    static void writeRackDc(File file, CassandraConfigurator.Configuration configuration) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("dc", configuration.getDataCenter());
        properties.setProperty("rack", configuration.getRack());
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Data center and rack of this node");
        }
    }
}
