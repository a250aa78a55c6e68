/*
 * Deploys, configures, starts, watches and stops a local Kafka broker process, steering each step
 * by the broker state read over JMX through KafkaJmx. bootstrap loops on getState: it launches the
 * broker with spinOffKafkaProcess, stops a broker that was already running, kills one stuck in a
 * shutdown state, and waits through startup states until RunningAsBroker or a timeout.
 * spinOffKafkaProcess unpacks the chunked distribution chosen by the configured version and
 * rewrites server.properties. The brokerId stored by bootstrap is written into that file, so
 * bootstrap must set it before any launch. The data paths are parsed once by getDataPaths and
 * shared by launch, disk metrics, data deletion and log.dirs.
 */
package com.lanritec.dsm.kafka;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.StreamServiceException;
import com.lanritec.dsm.dnode.api.prpc.service.managedprocess.ManagedProcess;
import com.lanritec.dsm.dnode.api.prpc.service.managedprocess.ManagedProcessConfiguration;
import com.lanritec.dsm.dnode.impl.server.DiskUtils;
import com.lanritec.dsm.dnode.impl.server.StreamServiceConfiguration;
import com.lanritec.dsm.dnode.metric.Attribute;
import com.lanritec.dsm.dnode.metric.Metric;
import com.lanritec.dsm.dnode.metric.MetricGroup;
import com.lanritec.dsm.dnode.metric.healthcheck.disk.DiskSpaceHealthCheck;
import com.lanritec.dsm.kafka.api.KafkaSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.WindowsProcess;

public class Kafka {
    private static final Logger log = LoggerFactory.getLogger(Kafka.class);
    private static final String HUMAN_READABLE_PROCESS_NAME = "Apache Kafka";

    /**
     * Maps a configured Kafka version to the ordered list of classpath resources that make up its
     * archive; it is filled only in the static block, and spinOffKafkaProcess fails the launch
     * when the configured version has no entry.
     */
    private static Map<String, List<String>> DISTRIBUTION_FILE_NAMES = new HashMap<>(2);
    /**
     * Timeouts are in milliseconds; this one bounds how long bootstrap waits after a launch for
     * JMX to stop reporting NotConnected.
     */
    private static final int BROKER_CONNECTION_TIMEOUT = 60_000;
    /**
     * Graceful-stop wait used by stopKafka, and the forceful wait on Windows.
     */
    private static final int BROKER_SHUTDOWN_TIMEOUT = 600_000;
    /**
     * A shutdown state that stays unchanged this long counts as hanging, and the process is
     * killed.
     */
    private static final int BROKER_HANGING_TIMEOUT = 10_000;
    /**
     * Overall bound of the bootstrap loop; it is checked only between iterations, so one long wait
     * inside an iteration can run past it.
     */
    private static final int BOOTSTRAP_TIMEOUT = 600_000;

    static {
        // The distribution is split into several chunks
        List<String> kafka_100 = Arrays.asList("/kafka_2.11-1.0.0.tgz00", "/kafka_2.11-1.0.0.tgz01", "/kafka_2.11-1.0.0.tgz02",
                "/kafka_2.11-1.0.0.tgz03", "/kafka_2.11-1.0.0.tgz04", "/kafka_2.11-1.0.0.tgz05", "/kafka_2.11-1.0.0.tgz06",
                "/kafka_2.11-1.0.0.tgz07", "/kafka_2.11-1.0.0.tgz08", "/kafka_2.11-1.0.0.tgz09", "/kafka_2.11-1.0.0.tgz10",
                "/kafka_2.11-1.0.0.tgz11");
        DISTRIBUTION_FILE_NAMES.put("1.0.0", kafka_100);

        List<String> kafka_110 = Arrays.asList("/resources/kafka/kafka_2.11-1.1.0.tgz.00", "/resources/kafka/kafka_2.11-1.1.0.tgz.01",
                "/resources/kafka/kafka_2.11-1.1.0.tgz.02", "/resources/kafka/kafka_2.11-1.1.0.tgz.03",
                "/resources/kafka/kafka_2.11-1.1.0.tgz.04", "/resources/kafka/kafka_2.11-1.1.0.tgz.05",
                "/resources/kafka/kafka_2.11-1.1.0.tgz.06", "/resources/kafka/kafka_2.11-1.1.0.tgz.07",
                "/resources/kafka/kafka_2.11-1.1.0.tgz.08", "/resources/kafka/kafka_2.11-1.1.0.tgz.09",
                "/resources/kafka/kafka_2.11-1.1.0.tgz.10", "/resources/kafka/kafka_2.11-1.1.0.tgz.11",
                "/resources/kafka/kafka_2.11-1.1.0.tgz.12", "/resources/kafka/kafka_2.11-1.1.0.tgz.13");
        DISTRIBUTION_FILE_NAMES.put("1.1.0", kafka_110);
        // Several version keys share the same chunk list, so they all unpack the same archive.
        DISTRIBUTION_FILE_NAMES.put("1.1.0.3", kafka_110);
        DISTRIBUTION_FILE_NAMES.put("1.1.0.4", kafka_110);

        DISTRIBUTION_FILE_NAMES.put("1.1.0.5", kafka_110);
    }

    /**
     * Set by bootstrap and stays 0 until then; written as broker.id into server.properties and
     * compared with the running broker in checkBrokerId.
     */
    private int brokerId;
    private final KafkaJmx kafkaJmx;
    private final StreamServiceConfiguration serviceConfiguration;
    /**
     * Filled lazily by getDataPaths from the comma-separated base log paths; null until the first
     * call.
     */
    private Path[] dataPaths;

    public Kafka(StreamServiceConfiguration serviceConfiguration) {
        // Builds the JMX client from the configured host, port and credentials; the second
        // constructor accepts a client supplied by the caller.
        this(serviceConfiguration, new KafkaJmx(
                serviceConfiguration.getJmxAddress(), serviceConfiguration.getJmxPort(),
                serviceConfiguration.getJmxUser(), serviceConfiguration.getJmxPassword())
        );
    }

    public Kafka(StreamServiceConfiguration serviceConfiguration, KafkaJmx kafkaJmx) {
        this.kafkaJmx = kafkaJmx;
        this.serviceConfiguration = serviceConfiguration;
    }

    /**
     * Runs a state machine until the broker reports RunningAsBroker, throwing
     * StreamServiceException on failure. Each launch bumps spinOffRetry, and the broker is
     * launched at most three times: after launches one and two a still-NotConnected state
     * relaunches, and after the third (spinOffRetry 3) it throws. A non-positive id is refused
     * before any state is read.
     */
    public void bootstrap(int brokerId) throws Exception {
        if (brokerId <= 0) {
            throw new IllegalStateException("Broker id isn't set");
        }
        this.brokerId = brokerId;

        int bootstrapTimeout = BOOTSTRAP_TIMEOUT;
        int startupTimeout = serviceConfiguration.getBrokerStartupTimeout();
        long startTime = System.currentTimeMillis();
        int spinOffRetry = 0;
        int maxRetries = 3;

        ManagedProcess.ProcessOutput kafkaProcessOutput = null;
        // The first reading tells whether a broker is already running, stopping or unreachable
        // before anything is launched.
        State kafkaState = getState();
        try {
            do {
                log.info("Processing kafka broker state {}", kafkaState);
                // Kept so the waiting branches can tell whether a full wait changed nothing, which
                // is treated as a hang.
                State lastKnownState = kafkaState;
                switch (kafkaState) {
                    // NotConnected means the JMX endpoint could not be reached, or answered
                    // without Kafka's MBeans.
                    case NotConnected:
                        if (spinOffRetry > 0) {
                            log.error("Failed to start Kafka on {} attempt, kafka log {}", spinOffRetry, getErrorLog(kafkaProcessOutput));
                            if (spinOffRetry >= maxRetries) {
                                throw new StreamServiceException(String.format(
                                        "Unable to start Kafka broker. Last state was: %s\n%s", kafkaState, getErrorLog(kafkaProcessOutput)));
                            }
                        }

                        // Ends capturing of the previous attempt's output before a new process is
                        // launched.
                        if (kafkaProcessOutput != null) {
                            kafkaProcessOutput.stopCapturing();
                        }

                        kafkaProcessOutput = spinOffKafkaProcess();
                        // Waits while the state remains NotConnected, for at most
                        // BROKER_CONNECTION_TIMEOUT, and continues with whatever state follows.
                        kafkaState = waitForStateChange(State.NotConnected, false, BROKER_CONNECTION_TIMEOUT);
                        spinOffRetry++;
                        break;
                    // With no launch yet (spinOffRetry 0), a running broker is stopped so it can
                    // be relaunched with rewritten properties, and startTime is reset so the stop
                    // does not use up the bootstrap budget.
                    case RunningAsBroker:
                        if (spinOffRetry > 0) {
                            checkBrokerId();
                        } else {
                            log.info("Stop existing Kafka process");
                            kafkaState = stopKafka(false);
                            startTime = System.currentTimeMillis();
                        }
                        break;
                    // Gives a shutting-down broker BROKER_HANGING_TIMEOUT to move on, and kills it
                    // otherwise.
                    case BrokerShuttingDown:
                    case PendingControlledShutdown:
                        kafkaState = detectHangingState(kafkaState);
                        break;
                    // ServerNotRunning comes from a JMException in getState: Kafka's app-info
                    // MBean answers but the state cannot be read. After a launch this is treated
                    // as startup in progress; before any launch it is treated like a stuck
                    // shutdown.
                    case ServerNotRunning:
                        if (spinOffRetry > 0) {
                            // Waits until RunningAsBroker appears or startupTimeout passes; the
                            // same state after the full wait means the broker hangs.
                            kafkaState = waitForStateChange(State.RunningAsBroker, true, startupTimeout);
                            if (kafkaState == lastKnownState) {
                                throw new StreamServiceException(String.format(
                                        "Unable to start kafka broker, broker hangs in state: %s\n%s",
                                        lastKnownState, getErrorLog(kafkaProcessOutput)));
                            }
                        } else {
                            kafkaState = detectHangingState(kafkaState);
                        }
                        break;
                    // Covers NotRunning, Starting, RecoveringFromUncleanShutdown and Unknown: wait
                    // for RunningAsBroker, and fail if the state never changed.
                    default:
                        kafkaState = waitForStateChange(State.RunningAsBroker, true, startupTimeout);
                        if (kafkaState == lastKnownState) {
                            throw new StreamServiceException(String.format(
                                    "Unable to start kafka broker, broker hangs in state: %s\n%s",
                                    lastKnownState, getErrorLog(kafkaProcessOutput)));
                        }
                }
            } while (kafkaState != State.RunningAsBroker && (System.currentTimeMillis() - startTime) < bootstrapTimeout);

            if (kafkaState != State.RunningAsBroker) {
                throw new StreamServiceException(
                        String.format("Unable to start Kafka broker. Last state was: %s\n%s", kafkaState, getErrorLog(kafkaProcessOutput)));
            }

        } finally {
            // Runs on success and on every exception, so output capture never outlives bootstrap.
            if (kafkaProcessOutput != null) {
                kafkaProcessOutput.stopCapturing();
            }
        }
    }

    /**
     * Returns the first state that differs from the given one within BROKER_HANGING_TIMEOUT. If
     * none does, the process is killed and the state read afterwards is returned; NotConnected
     * then makes bootstrap launch a new process.
     */
    private State detectHangingState(State state) {
        State newState = waitForStateChange(state, false, BROKER_HANGING_TIMEOUT);
        if (newState == state) {
            log.info("Detected Kafka in hanging {} state, kill Kafka process", state);
            newState = stopKafka(true);
        }
        return newState;
    }

    /**
     * Prefers the captured error output and falls back to the whole log when the error output is
     * empty; returns an empty string when no process was launched.
     */
    private String getErrorLog(ManagedProcess.ProcessOutput processOutput) {
        if (processOutput != null) {
            return processOutput.getErrorLog().isEmpty() ? processOutput.getLogs() : processOutput.getErrorLog();
        }
        return "";
    }

    /**
     * Reads the id from the app-info MBean name and throws when it differs from the id passed to
     * bootstrap.
     */
    private void checkBrokerId() {
        int runningBrokerId = getJmxBrokerId();
        if (brokerId != runningBrokerId) {
            throw new StreamServiceException("Kafka broker has unexpected id: " + runningBrokerId + ", expected id: " + brokerId);
        }
    }

    /**
     * Fails before touching disk when the configured version has no chunk list. JMX_PORT is passed
     * to the process so the broker opens JMX on the port KafkaJmx polls.
     */
    private ManagedProcess.ProcessOutput spinOffKafkaProcess() throws IOException {
        log.info("Start kafka broker");

        //prepare
        List<String> distributionFileNames = DISTRIBUTION_FILE_NAMES.get(serviceConfiguration.getKafkaVersion());
        if (distributionFileNames == null) {
            throw new StreamServiceException(String.format("Kafka version %s isn't supported", serviceConfiguration.getKafkaVersion()));
        }

        File kafkaDirectory = serviceConfiguration.getUnpackPath();
        ManagedProcess.Builder managedProcessBuilder = new ManagedProcess.Builder(HUMAN_READABLE_PROCESS_NAME, distributionFileNames, serviceConfiguration)
                .withEnvironmentSetting("JMX_PORT", String.valueOf(kafkaJmx.getPort()));

        ManagedProcess managedProcess = managedProcessBuilder.build();

        //deploy
        boolean forceUnpack = !new File(kafkaDirectory, "bin").exists();
        managedProcess.unpack(kafkaDirectory, forceUnpack);
        // Properties are rewritten on every launch, after unpacking, so the unpacked
        // server.properties serves as the base.
        overwriteKafkaProperties(kafkaDirectory);

        //start
        File logs = serviceConfiguration.getAppLogDir();
        if (!logs.exists()) {
            logs.mkdirs();
        }
        ManagedProcess.ProcessOutput processOutput = managedProcess.start(new File(kafkaDirectory, "bin"), true);

        //init
        for (Path path : getDataPaths()) {
            if (!Files.exists(path)) {
                path.toFile().mkdirs();
            }
        }

        return processOutput;
    }

    /**
     * Polls getState every 100 ms until the wait ends or waitTimeout passes, and returns the last
     * state read. The condition is (state == current) XOR endState: with endState false it waits
     * while the state still equals state, so NotConnected waits for any change; with endState true
     * it waits until the state equals state. Any exception, including an interrupt, is rethrown
     * unchecked by Throwables.propagate.
     */
    State waitForStateChange(State state, boolean endState, long waitTimeout) {
        State currentState = null;
        try {
            long startTime = System.currentTimeMillis();
            while (state == (currentState = getState()) ^ endState && (System.currentTimeMillis() - startTime) < waitTimeout) {
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        return currentState;
    }

    /**
     * Graceful stop that discards the resulting state.
     */
    public void stopKafka() {
        stopKafka(false);
    }

    /**
     * Returns NotConnected at once when JMX is unreachable, since no PID can be read. On Windows
     * the process is destroyed forcefully, waiting up to BROKER_SHUTDOWN_TIMEOUT; with force it
     * gets 10 s to stop gracefully and then 5 s after a forceful kill; otherwise it gets the full
     * graceful timeout. Returns the state read after the process ends.
     */
    public State stopKafka(boolean force) {
        if (getState() == State.NotConnected) {
            return State.NotConnected;
        }

        int pid;
        try {
            pid = kafkaJmx.getPid();
        } catch (JMException | IOException e) {
            throw new StreamServiceException("Unable to retrieve Kafka PID.", e);
        }
        PidProcess process = Processes.newPidProcess(pid);

        try {
            if (process instanceof WindowsProcess) {
                ProcessUtil.destroyForcefullyAndWait(process, BROKER_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
            } else if (force) {
                ProcessUtil.destroyGracefullyOrForcefullyAndWait(process, 10, TimeUnit.SECONDS, 5, TimeUnit.SECONDS);
            } else {
                ProcessUtil.destroyGracefullyOrForcefullyAndWait(process, BROKER_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            // The current state is read again here so the exception message shows the state after
            // the failed stop.
            throw new StreamServiceException(String.format("Unable to stop Kafka broker. Broker state [%s]", getState()), e);
        }

        return getState();
    }

    /**
     * Maps the JMX state code to State: a code with no constant becomes Unknown with a warning, a
     * JMException becomes ServerNotRunning and an IOException becomes NotConnected. KafkaJmx
     * reports -1 for an endpoint without Kafka's MBeans, which also maps to NotConnected.
     */
    public State getState() {
        State state;
        try {
            int stateCode = kafkaJmx.getState();
            state = State.getState(stateCode);
            if (state == null) {
                state = State.Unknown;
                log.warn("Kafka reported unknown state with the code {}", stateCode);
            }
        } catch (JMException e) {
            state = State.ServerNotRunning;
        } catch (IOException e) {
            state = State.NotConnected;
        }
        return state;
    }

    private int getJmxBrokerId() {
        return kafkaJmx.getBrokerId();
    }

    /**
     * Adds a Disk group when the JMX metrics lack one, then appends a DiskMetric with used and
     * free bytes over all data paths; only the used-space attribute carries the disk health-check
     * name.
     */
    public MetricGroup<Metric> getDefinedMetricsValues() throws IOException, JMException {
        MetricGroup<Metric> metricGroup = kafkaJmx.getDefinedMetricGroupValues();

        MetricGroup<Metric> diskMetricGroup = metricGroup.getChildGroup("Disk");
        if (diskMetricGroup == null) {
            diskMetricGroup = new MetricGroup<Metric>("Disk");
            metricGroup.addChildMetricGroup(diskMetricGroup);
        }

        Metric diskMetric = new Metric("DiskMetric");
        Attribute usedDiskSpace = new Attribute("DiskUsage", "Disk usage", "B", DiskUtils.getUsedDiskSpace(getDataPaths()));
        usedDiskSpace.setHealthCheckName(DiskSpaceHealthCheck.NAME);
        Attribute freeDiskSpace = new Attribute("FreeDiskSpace", "Free disk space", "B", DiskUtils.getFreeDiskSpace(getDataPaths()));
        diskMetric.addAttribute(usedDiskSpace);
        diskMetric.addAttribute(freeDiskSpace);
        diskMetricGroup.addMetric(diskMetric);

        return metricGroup;
    }

    public MetricGroup<Metric> getAllJmxMetricsValues() throws IOException, JMException {
        return kafkaJmx.getAllMetricGroupValues();
    }

    /**
     * Each data directory is deleted on its own; a failure is logged and the remaining paths are
     * still processed.
     */
    public void deleteData() {
        Path[] dataPaths = getDataPaths();
        for (Path dataPath : dataPaths) {
            try {
                FileUtils.deleteDirectory(dataPath.toFile());
            } catch (Exception e) {
                log.warn("Unable to delete Kafka data", e);
            }
        }
    }

    /**
     * Double-checked lazy parse: entries are split on commas and trimmed, so "/d1, /d2" becomes
     * the paths /d1 and /d2.
     */
    public Path[] getDataPaths() {
        if (this.dataPaths == null) {
            synchronized (this) {
                if (this.dataPaths == null) {
                    String[] baseLogPaths = serviceConfiguration.getBaseLogPaths().split(",");
                    dataPaths = new Path[baseLogPaths.length];
                    for (int i = 0; i < baseLogPaths.length; i++) {
                        this.dataPaths[i] = new File(baseLogPaths[i].trim()).toPath();
                    }
                }
            }
        }

        return this.dataPaths;
    }

    /**
     * Loads the unpacked server.properties, overrides settings and writes the file back as UTF-8.
     * Configured server properties are applied last, after removeKeyPrefixesFrom strips their key
     * prefixes, so they override every fixed value set here.
     */
    private void overwriteKafkaProperties(File installationDir) throws IOException {
        File configuration = new File(new File(installationDir, "config"), "server.properties");
        Properties p = new Properties();
        try (InputStream configurationInputStream = new FileInputStream(configuration);) {
            p.load(configurationInputStream);
        }

        p.setProperty("broker.id", brokerId + "");
        p.setProperty("num.partitions", serviceConfiguration.getTopicPartitionsCount() + "");
        p.setProperty("zookeeper.connect", serviceConfiguration.getKeeperAddressWithPort());
        p.setProperty("zookeeper.connection.timeout.ms", "30000");
        p.setProperty("zookeeper.session.timeout.ms", "30000");

        p.setProperty("default.replication.factor", "1");
        p.setProperty("unclean.leader.election.enable", "true");

        // Raising the reserved maximum to Integer.MAX_VALUE lets any positive broker.id pass
        // Kafka's check against reserved.broker.max.id.
        p.setProperty("reserved.broker.max.id", Integer.MAX_VALUE + "");

        p.setProperty("log.cleaner.enable", "true");
        // 10 minutes is stored as 600000 ms.
        p.setProperty("log.cleaner.delete.retention.ms", "" + TimeUnit.MINUTES.toMillis(10));

        p.setProperty("offsets.topic.num.partitions", "5");
        p.setProperty("offsets.topic.replication.factor", "1");
        // 10080 minutes is seven days.
        p.setProperty("offsets.retention.minutes", "10080");

        // Joins the paths' string forms with commas, matching the list getDataPaths parsed.
        p.setProperty("log.dirs", Joiner.on(',').join(getDataPaths()));
        p.setProperty("delete.topic.enable", "true");
        p.setProperty("message.max.bytes", "5000000");
        // Replica fetch limits sit above message.max.bytes so followers can fetch the largest
        // message a broker accepts.
        p.setProperty("replica.fetch.max.bytes", "5001000");
        p.setProperty("replica.fetch.response.max.bytes", "5001000");

        final KafkaSecurity ssl = serviceConfiguration.getSslConfiguration().orNull();
        // With SSL the listener uses the SSL scheme and KafkaSecurity adds its server settings;
        // without it, both client and inter-broker traffic use PLAINTEXT.
        if (ssl != null) {
            p.setProperty("listeners", "SSL://" + serviceConfiguration.getBrokerAddressWithPort());
            ssl.applyServer(p);
        }
        else {
            p.setProperty("listeners", "PLAINTEXT://" + serviceConfiguration.getBrokerAddressWithPort());
            p.setProperty("security.inter.broker.protocol", "PLAINTEXT");
        }

        p.setProperty("controlled.shutdown.enable", "true");

        // Disable automatic topic creation at broker level
        p.setProperty("auto.create.topics.enable", "false");

        // Copy all advanced properties from the configuration
        for (Map.Entry<String, String> property : serviceConfiguration.getServerProperties().entrySet()) {
            String key = ManagedProcessConfiguration.Utils.removeKeyPrefixesFrom(property.getKey());
            p.setProperty(key, property.getValue());
        }

        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configuration), Charsets.UTF_8);) {
            p.store(writer, "");
        }
    }
}
