/*
 * Builds the argument array that starts a Kafka broker in its own JVM. The order is the java
 * executable, then heap, performance, GC logging, JMX, log4j and log-dir options, then a classpath
 * gathered from kafkaDir/libs, an optional debug agent, the main class kafka.Kafka, and
 * config/server.properties. Defaults depend on the OS name, JVM vendor and Java version, which are
 * read when the object is built; setters replace any group. configureAuthentication must run
 * before buildCommandLine for the authenticated JMX options and their password and access files to
 * be used.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.LogHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class KafkaCommandLine {

    private static final LogHelper log = new LogHelper(KafkaCommandLine.class);
    /**
     * Used for non-IBM JVMs whose version starts with "1."; getGcLogOptions replaces the %s in
     * entry 0 with the GC log file path.
     */
    protected static final String[] DEFAULT_KAFKA_GC_LOG_OPTS = { "-Xloggc:%s", "-verbose:gc", "-XX:+PrintGCDetails",
                                                                  "-XX:+PrintGCDateStamps",
                                                                  "-XX:+PrintGCTimeStamps", "-XX:+UseGCLogFileRotation",
                                                                  "-XX:NumberOfGCLogFiles=10",
                                                                  "-XX:GCLogFileSize=100M" };
    /**
     * Unified-logging form used for non-IBM JVMs from Java 9 on; the %s inside file= is filled
     * with the same GC log path.
     */
    protected static final String[] DEFAULT_KAFKA_GC_LOG_OPTS_JAVA9 = { "-Xlog:gc*:file=%s:time,tags:filecount=10,filesize=102400" };
    /**
     * Chosen whenever isIBM is true, whatever the Java version; entry 0 again takes the log path.
     */
    protected static final String[] DEFAULT_AIX_KAFKA_GC_LOGS_OPTS = { "-Xverbosegclog:%s", "-verbose:gc", "-XX:+PrintGCDetails",
                                                                       "-XX:+PrintGCDateStamps",
                                                                       "-XX:+PrintGCTimeStamps",
                                                                       "-XX:+UseGCLogFileRotation",
                                                                       "-XX:NumberOfGCLogFiles=10",
                                                                       "-XX:GCLogFileSize=100M" };
    /**
     * The %s becomes the absolute path of config/log4j2.xml under kafkaDir unless setLog4jOptions
     * supplied a value.
     */
    protected static final String DEFAULT_KAFKA_LOG4J_OPTS = "-Dlog4j.configurationFile=file:%s";
    protected static final String[] DEFAULT_KAFKA_HEAP_OPTS = { "-Xmx1G", "-Xms1G" };
    protected static final String[] DEFAULT_KAFKA_JVM_PERFORMANCE_OPTS = { "-server", "-XX:+UseG1GC",
                                                                           "-XX:MaxGCPauseMillis=20",
                                                                           "-XX:InitiatingHeapOccupancyPercent=35",
                                                                           "-XX:+ExplicitGCInvokesConcurrent",
                                                                           "-Djava.awt.headless=true" };
    /**
     * Chosen when isIBM is true; unlike the default set it has -XX:+DisableExplicitGC and -Xint.
     */
    protected static final String[] DEFAULT_AIX_KAFKA_JVM_PERFORMANCE_OPTS = { "-server", "-XX:+UseG1GC",
                                                                               "-XX:MaxGCPauseMillis=20",
                                                                               "-XX:InitiatingHeapOccupancyPercent=35",
                                                                               "-XX:+DisableExplicitGC",
                                                                               "-Djava.awt.headless=true", "-Xint" };
    /**
     * Starting JMX options; configureAuthentication swaps them for the authenticated set when
     * credentials are given.
     */
    protected static final String[] DEFAULT_JMX_OPTIONS_WHEN_AUTHENTICATION_DISABLED =
                                                                                     { "-Dcom.sun.management.jmxremote",
                                                                                       "-Dcom.sun.management.jmxremote.authenticate=false",
                                                                                       "-Dcom.sun.management.jmxremote.ssl=false" };
    /**
     * Entries 0, 1 and 2 are templates filled by index with the RMI port, password file and access
     * file, so their positions must not change.
     */
    protected static final String[] DEFAULT_JMX_OPTIONS_WHEN_AUTHENTICATION_ENABLED =
                                                                                    { "-Dcom.sun.management.jmxremote.rmi.port=%d",
                                                                                      "-Dcom.sun.management.jmxremote.password.file=%s",
                                                                                      "-Dcom.sun.management.jmxremote.access.file=%s",
                                                                                      "-Dcom.sun.management.jmxremote",
                                                                                      "-Dcom.sun.management.jmxremote.authenticate=true",
                                                                                      "-Dcom.sun.management.jmxremote.ssl=false" };
    /**
     * Both templates are filled with the same jmxAddress in the constructor.
     */
    protected static final String[] DEFAULT_JMX_ADDRESS_OPTS = { "-Djava.rmi.server.hostname=%s",
                                                                 "-Dcom.sun.management.jmxremote.host=%s" };
    protected static final String DEFAULT_JMX_PORT_OPTS = "-Dcom.sun.management.jmxremote.port=%d";
    /**
     * Added only when debug is true; the %d is debugPort.
     */
    protected static final String DEFAULT_DEBUG_OPTS = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=%d";

    private final File kafkaDir;
    /**
     * Set by createJmxAuthenticationFiles and null until configureAuthentication receives
     * non-blank credentials.
     */
    private File jmxRemotePasswordFile;
    private File jmxRemoteAccessFile;
    private String jmxPortOptions;
    private String[] jmxAddressOptions;
    private String log4jOptions;
    private String javaHome;
    private String jvmVendor;
    private String javaVersion;
    private String osName;
    private String[] jvmPerformanceOptions;
    private String[] jmxOptions;
    private String[] gcLogOptions;
    private String[] heapOptions;
    private boolean debug;
    private int debugPort;
    /**
     * When null, no -Dkafka.logs.dir is passed and the GC log goes to kafkaDir/logs.
     */
    private String appLogsDirPath;

    /**
     * JMX address and port strings are formatted once here. For example, jmxPort 9999 gives
     * "-Dcom.sun.management.jmxremote.port=9999", and nothing later re-reads the port.
     */
    public KafkaCommandLine(File kafkaDir, String jmxAddress, int jmxPort)
    {
        this.kafkaDir = kafkaDir;
        this.jmxAddressOptions = new String[DEFAULT_JMX_ADDRESS_OPTS.length];
        for (int i = 0; i < DEFAULT_JMX_ADDRESS_OPTS.length; i++)
        {
            this.jmxAddressOptions[i] = String.format(DEFAULT_JMX_ADDRESS_OPTS[i], jmxAddress);
        }
        this.jmxPortOptions = String.format(DEFAULT_JMX_PORT_OPTS, jmxPort);
        this.heapOptions = DEFAULT_KAFKA_HEAP_OPTS;
        this.jmxOptions = DEFAULT_JMX_OPTIONS_WHEN_AUTHENTICATION_DISABLED;
        this.javaHome = System.getProperty("java.home");
        this.osName = System.getProperty("os.name", "generic");
        this.jvmVendor = System.getProperty("java.vendor", "generic");
        this.javaVersion = System.getProperty("java.version");
    }

    /**
     * JVM options must come before kafka.Kafka, because everything after the main class is passed
     * to Kafka as program arguments. That is why the debug agent goes in just before the class
     * name, and why server.properties is the only argument.
     */
    String[] buildCommandLine() {
        List<String> commands = new ArrayList<String>();
        // The java binary under the selected Java home, so the broker runs on that JVM rather than
        // whatever is on PATH.
        commands.add(getJavaHome() + File.separator + "bin" + File.separator + "java");
        commands.addAll(Arrays.asList(getHeapOptions()));
        commands.addAll(Arrays.asList(getJvmPerfomanceOptions()));
        commands.addAll(Arrays.asList(getGcLogOptions()));
        commands.addAll(Arrays.asList(getJmxOptions()));
        commands.addAll(Arrays.asList(getJmxAddressOptions()));
        commands.add(getJmxPortOptions());
        commands.add(getLog4jOptions());
        commands.addAll(getLogDirArg());
        commands.add("-cp");
        // Gives an empty string when libs does not exist.
        commands.add(getClassPath(new File(kafkaDir, "libs")));

        if (debug)
        {
            commands.add(String.format(DEFAULT_DEBUG_OPTS, debugPort));
        }
        commands.add("kafka.Kafka");
        commands.add(kafkaDir.getAbsolutePath() + File.separator + "config" + File.separator + "server.properties");

        return commands.toArray(new String[commands.size()]);
    }

    String getOsName() {
        // If the field was set to null, the system property is read again on each call.
        return Optional.ofNullable(osName).orElseGet(() -> System.getProperty("os.name", "generic"));
    }

    void setOsName(String osName) {
        this.osName = osName;
    }

    String getJavaVersion() {
        return Optional.ofNullable(javaVersion).orElseGet(() -> System.getProperty("java.version"));
    }

    void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    String getJvmVendor() {
        return Optional.ofNullable(jvmVendor).orElseGet(() -> System.getProperty("java.vendor"));
    }

    void setJvmVendor(String jvmVendor) {
        this.jvmVendor = jvmVendor;
    }

    String getJavaHome() {
        return Optional.ofNullable(javaHome).orElseGet(() -> System.getProperty("java.home"));
    }

    void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    String[] getHeapOptions() {
        return Optional.ofNullable(heapOptions).orElseGet(() -> DEFAULT_KAFKA_HEAP_OPTS);
    }

    public void setHeapOptions(String[] heapOptions) {
        this.heapOptions = heapOptions;
    }

    String getLog4jOptions() {
        // The default is rebuilt on each call from kafkaDir, so it tracks that directory rather
        // than a cached string.
        return Optional.ofNullable(log4jOptions).orElseGet(() -> {
            String log4jPropertiesPath = kafkaDir.getAbsolutePath() + File.separator + "config" + File.separator +
                                         "log4j2.xml";
            return String.format(DEFAULT_KAFKA_LOG4J_OPTS, log4jPropertiesPath);
        });
    }

    void setLog4jOptions(String log4jOptions) {
        this.log4jOptions = log4jOptions;
    }

    String[] getJvmPerfomanceOptions() {
        return Optional.ofNullable(jvmPerformanceOptions).orElseGet(
            () -> isIBM() ? DEFAULT_AIX_KAFKA_JVM_PERFORMANCE_OPTS : DEFAULT_KAFKA_JVM_PERFORMANCE_OPTS);
    }

    String[] getGcLogOptions() {
        // IBM detection takes priority over the version check. For example, vendor "Oracle" with
        // version "1.8.0_292" picks DEFAULT_KAFKA_GC_LOG_OPTS and gives
        // "-Xloggc:<kafkaDir>/logs/kafkaServer-gc.log", while version "11.0.2" picks the -Xlog
        // form.
        return Optional.ofNullable(gcLogOptions).orElseGet(() -> {
            boolean isIBM = isIBM();
            boolean javaBelow9 = isBelowJava9(getJavaVersion());
            // Cloned so that formatting index 0 does not overwrite the shared static template.
            String[] gcLogOptions = isIBM ? DEFAULT_AIX_KAFKA_GC_LOGS_OPTS.clone() :
                                    javaBelow9 ? DEFAULT_KAFKA_GC_LOG_OPTS.clone() :
                                                 DEFAULT_KAFKA_GC_LOG_OPTS_JAVA9.clone();
            String gcLogFileName = appLogsDirPath == null ? kafkaDir.getAbsolutePath() + File.separator + "logs" + File.separator + "kafkaServer-gc.log" : appLogsDirPath + File.separator + "kafkaServer-gc.log";
            gcLogOptions[0] = String.format(gcLogOptions[0], gcLogFileName);
            return gcLogOptions;
        });
    }

    String[] getJmxOptions() {
        return jmxOptions;
    }

    String[] getJmxAddressOptions() {
        return jmxAddressOptions;
    }

    String getJmxPortOptions() {
        return jmxPortOptions;
    }

    /**
     * Does nothing unless both user and password are non-blank, so earlier jmxOptions stay in
     * place. If writing the files fails, the error is only logged, and the authenticated options
     * still point at those file paths.
     */
    void configureAuthentication(String jmxUser, String jmxPassword, int jmxRmiPort, String authFilesDirectory) {
        if (StringUtils.isNotBlank(jmxUser) &&
            StringUtils.isNotBlank(jmxPassword))
        {
            createJmxAuthenticationFiles(authFilesDirectory, jmxUser, jmxPassword);
            jmxOptions = DEFAULT_JMX_OPTIONS_WHEN_AUTHENTICATION_ENABLED.clone();
            // Each entry is formatted from the untouched template, not from the clone, so
            // formatting by index 0 to 2 stays correct.
            jmxOptions[0] = String.format(DEFAULT_JMX_OPTIONS_WHEN_AUTHENTICATION_ENABLED[0], jmxRmiPort);
            jmxOptions[1] = String.format(DEFAULT_JMX_OPTIONS_WHEN_AUTHENTICATION_ENABLED[1], jmxRemotePasswordFile);
            jmxOptions[2] = String.format(DEFAULT_JMX_OPTIONS_WHEN_AUTHENTICATION_ENABLED[2], jmxRemoteAccessFile);
        }
    }

    void setDebugPort(int debugPort) {
        this.debugPort = debugPort;
    }

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    void setJvmPerformanceOptions(String[] customJvmPerformanceOptions) {
        this.jvmPerformanceOptions = customJvmPerformanceOptions;
    }

    void setGCLogOpts(String[] gcLogOpts) {
        this.gcLogOptions = gcLogOpts;
    }

    void setAppLogDir(String dirPath) {
        this.appLogsDirPath = dirPath;
    }

    /**
     * Matches case-insensitively on "aix" in the OS name or "ibm" in the vendor; either one alone
     * is enough.
     */
    boolean isIBM() {
        String os = getOsName();
        String vendor = getJvmVendor();
        return os.toLowerCase().contains("aix") || vendor.toLowerCase().contains("ibm");
    }

    /**
     * Takes the text before the first dot. "1.8.0_292" gives "1", so true; "9.0.4" gives "9" and
     * "17" gives "17", so false.
     */
    boolean isBelowJava9(String version) {
        // below java 9 -> 1.[0-8].x.y
        // java 9 -> ^9.x.y
        String major = version.split("\\.")[0];
        return major.equals("1");
    }

    private List<String> getLogDirArg() {
        if (appLogsDirPath == null) {
            return Collections.emptyList();
        }
        return Lists.newArrayList("-Dkafka.logs.dir=" + appLogsDirPath);
    }

    private String getClassPath(File libFolder) {
        StringBuilder libs = new StringBuilder();
        if (libFolder != null && libFolder.exists()) {
            // Matches absolute paths ending in .jar and uses negative lookbehinds to skip -test,
            // -sources, -javadoc and -scaladoc jars; for example, foo-sources.jar is skipped and
            // foo.jar is kept.
            Pattern jarFile = Pattern.compile(".*(?<!-test)(?<!-sources)(?<!-javadoc)(?<!-scaladoc)\\.jar$");
            String pathSeparator = System.getProperty("path.separator");
            // Jar order follows listFiles, which does not promise any order, so classpath order
            // can vary.
            for (File libJar : libFolder.listFiles()) {
                String name = libJar.getAbsolutePath();
                if (jarFile.matcher(name).matches()) {
                    // A separator goes only between entries, so there is none at the start or end.
                    if (libs.length() > 0) {
                        libs.append(pathSeparator);
                    }
                    libs.append(name);
                }
            }
        }
        return libs.toString();
    }

    private void createJmxAuthenticationFiles(String directory, String username, String password) {
        // Fixed names in the given directory; the fields are set before writing, so
        // configureAuthentication uses these paths even if writing fails.
        jmxRemotePasswordFile = new File(directory, "jmxremote.password");
        jmxRemoteAccessFile = new File(directory, "jmxremote.access");
        try
        {
            // The password file holds "user password" and the access file "user readwrite", each
            // on one line.
            createFileAndSetPermissions(jmxRemotePasswordFile, username + " " + password);
            createFileAndSetPermissions(jmxRemoteAccessFile, username + " readwrite");
        }
        catch (IOException e)
        {
            log.error("Error occurred when creating JMX authentication files.", e);
        }
    }

    private void createFileAndSetPermissions(File file, String content)  throws  IOException {

        try
        {
            // Removes any earlier file so it is recreated with fresh content and permissions. A
            // missing file throws NoSuchFileException, which is only logged as a warning.
            Files.delete(file.toPath());
        }
        catch (IOException e)
        {
            log.warn("Error occurred when deleting JMX authentication files.", e);
        }
        file.createNewFile();

        // false means overwrite, not append.
        try (FileWriter fileWriter = new FileWriter(file, false)) {
            fileWriter.write(content);
        }
        // Ownership and the read-only mode are applied only after writing, because r-------- would
        // stop the owner from writing the content.
        changeFileOwnership(file);
        changeFilePermissions(file);
    }

    private void changeFileOwnership(File file) throws IOException {
        // Resolves the account named in user.name, so the file belongs to the user running this
        // JVM.
        final UserPrincipal owner = FileSystems.getDefault().getUserPrincipalLookupService()
                .lookupPrincipalByName(System.getProperty("user.name"));
        Files.setOwner(file.toPath(),owner);
    }

    private void changeFilePermissions(File file) throws IOException {
        // Owner may read; no one, the owner included, may write or execute. This needs a file
        // system that supports POSIX permissions.
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("r--------");
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }

}
