/*
 * Holds the settings used to launch and supervise a managed Kafka broker process, and collects
 * them through a nested builder. The builder starts from defaults, picks unpack and data
 * directories under a writable Tomcat home or else the runtime storage path, and then lets global
 * Settings or a clipboard page overwrite fields. Each read falls back to the value the builder
 * already holds, so calls layer over one another in the order they are made. build() copies
 * everything into final fields and appends the Kafka version to the unpack path. It also freezes
 * the server properties and configures the KafkaCommandLine that getCommandLine delegates to.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.managedprocess.ManagedProcessConfiguration;
import com.lanritec.dsm.kafka.api.KafkaSecurity;
import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamServiceConfiguration implements ManagedProcessConfiguration {

	private static final String VERSION = ModuleVersion.register("$Id: $");
	public static final String DEFAULT_KAFKA_LOGS_DIR = "logs";
	private static Logger logger = LoggerFactory.getLogger(StreamServiceConfiguration.class);

	static final String CONFIGURATION_CLASS = "Data-Decision-Service-StreamServer";
	/**
	 * Prepended to every int, string and boolean setting name read through withGlobalSettings, so
	 * pyBrokerPort is looked up as "dsm/services/stream/pyBrokerPort".
	 */
	private static final String SETTINGS_PREFIX = "dsm/services/stream/";

	private static final String BROKER_PORT_SETTING = "pyBrokerPort";
	private static final String KEEPER_PORT_SETTING = "pyKeeperPort";
	private static final String JMX_PORT_SETTING = "pyJmxPort";
	private static final String JMX_USER_SETTING = "pyJmxUser";
	private static final String JMX_PASSWORD_SETTING = "pyJmxPassword";
	private static final String UNPACK_BASE_PATH_SETTING = "pyUnpackBasePath";
	private static final String BASE_LOG_PATH_SETTING = "pyBaseLogPath";
	private static final String APPLICATION_LOG_SETTING = "pyKafkaAppLogs";
	private static final String BROKER_ADDRESS_SETTING = "pyBrokerAddress";
	private static final String KEEPER_ADDRESS_SETTING = "pyKeeperAddress";
	private static final String BROKER_JMX_ADDRESS_SETTING = "pyJmxAddress";
	private static final String BROKERS = "pxBrokers";
	private static final String BROKERS_BROKER_ID = "pyBrokerId";
	private static final String BROKERS_NODE_ID = "pyNodeId";
	private static final String FORCE_UNPACK_SETTING = "pyForceUnpack";
	private static final String DISK_USAGE_THRESHOLD = "pyDiskUsageThreshold";
	private static final String DEBUG = "pyDebug";
	private static final String DEBUG_PORT = "pyDebugPort";
	private static final String WEB_SERVICE_PORT = "pyPort";
	private static final String HEAP_OPTIONS = "pyHeapOptions";
	private static final String LOG4J_OPTIONS = "pyLog4jOption";
	private static final String JVM_PERFORMANCE_OPTIONS = "pyJvmPerformanceOptions";
	private static final String GC_LOG_OPTIONS = "pyGcLogOptions";
	private static final String JAVA_HOME = "pyJavaHome";
	private static final String PREFERABLE_REPLICATION_FACTOR = "pyReplicationFactor";
	private static final String TOPIC_PARTITIONS_COUNT = "pyTopicPartitionsCount";
	private static final String KAFKA_VERSION = "pyKafkaVersion";
	private static final String BROKER_STARTUP_TIMEOUT_SETTING = "pyKafkaStartupTimeout";
	private static final String BROKER_SYNC_TIMEOUT_SETTING = "pyKafkaSyncTimeout";
	private static final String BROKER_SYNC_HANG_TIMEOUT_SETTING = "pyKafkaSyncHangTimeout";
	private static final String BROKER_WAIT_SYNC_ON_SHUTDOWN = "pyWaitSyncOnShutdown";
	private static final String WEB_SERVICE_STARTUP_SETTINGS = "pyWebServiceStartup";
	private static final String USE_STREAM_API_PROVIDER = "pyStreamApiProviderEnabled";
	/**
	 * Already a full key prefix. It is passed as is to getSettingsStartingWith, which, unlike the
	 * other reads, gets no SETTINGS_PREFIX added.
	 */
	private static final String SERVER_PROPERTIES_SETTINGS = "dsm/services/stream/server_properties";
	public static final String DEFAULT_BASE_KAFKA_UNPACK_DIR = "kafka";
	public static final String DEFAULT_KAFKA_DATA_DIR = "kafka-data";
	public static final String DEFAULT_KAFKA_VERSION = "1.1.0.5";
	public static final int DEFAULT_BROKER_PORT = 9092;
	public static final int DEFAULT_KEEPER_PORT = 2181;
	public static final int DEFAULT_JMX_PORT = 9999;
	public static final String DEFAULT_BROKER_ADDRESS = "127.0.0.1";
	public static final String DEFAULT_KEEPER_ADDRESS = "127.0.0.1";
	public static final String DEFAULT_JMX_ADDRESS = "127.0.0.1";
	public static final int DEFAULT_DISK_USAGE_PERCENT_THRESHOLD = 85;
	public static final int DEFAULT_REPLICATION_FACTOR = 2;
	public static final int DEFAULT_PARTITIONS_COUNT = 20;
	private static final int DEFAULT_BROKER_STARTUP_TIMEOUT = 300000;
	private static final int DEFAULT_BROKER_SYNC_TIMEOUT = 1800000;
	private static final int DEFAULT_BROKER_SYNC_HANG_TIMEOUT = 300000;
	private static final boolean DEFAULT_BROKER_WAIT_SYNC_ON_SHUTDOWN = true;
	private static final boolean DEFAULT_WEB_SERVICE_STARTUP = true;
	public static final boolean DEFAULT_USE_STREAM_API_PROVIDER = true;

	/**
	 * Mutable collector for the configuration. Field initializers and the constructor give
	 * defaults, the with methods and setting sources overwrite them, and build() produces the
	 * immutable result.
	 */
	public static final class StreamServiceConfigurationBuilder {

		private int brokerPort = DEFAULT_BROKER_PORT;
		private int keeperPort = DEFAULT_KEEPER_PORT;
		private int jmxPort = DEFAULT_JMX_PORT;
		private String jmxUser;
		private String jmxPassword;
		private File unpackBasePath;
		private String kafkaVersion;
		private String baseLogPaths;
		private String customAppLogPath;
		private String brokerAddress = DEFAULT_BROKER_ADDRESS;
		private String keeperAddress = DEFAULT_KEEPER_ADDRESS;
		private String jmxAddress = DEFAULT_JMX_ADDRESS;
		private String nodeId;
		private boolean forceUnpack = false;
		/**
		 * Filled only through putAll, so repeated setting sources merge their entries, and a later
		 * source replaces values for keys it shares with an earlier one.
		 */
		private final Map<String,String> serverProperties = new HashMap<>();
		private int diskUsagePercentThreshold = DEFAULT_DISK_USAGE_PERCENT_THRESHOLD;
		/**
		 * These option fields stay null unless a setting or with method supplies them; null is
		 * what reaches the command line when nothing is set.
		 */
		private String[] heapOptions = null;
		private String log4jOptions = null;
		private String[] jvmPerformanceOptions = null;
		private String[] gcLogOptions = null;
		private boolean debug = false;
		/**
		 * Stays -1 unless pyDebugPort or withDebugPort sets a port; the value is handed to the
		 * command line unchanged.
		 */
		private int debugPort = -1;
		private String javaHome = null;
		private int preferableReplicationFactor = DEFAULT_REPLICATION_FACTOR;
		private int topicPartitionsCount = DEFAULT_PARTITIONS_COUNT;
		@SuppressWarnings({ "unused", "FieldCanBeLocal" })
		private String osName;
		@SuppressWarnings({ "unused", "FieldCanBeLocal" })
		private String jvmVendor;
		/**
		 * Absent until withSecurity or withSecuritySettings replaces it; the constructor sets it
		 * explicitly so the field is never null after construction.
		 */
		private Optional<KafkaSecurity> security;
		@SuppressWarnings({ "unused", "FieldCanBeLocal" })
		private String javaVersion;
		private int brokerStartupTimeout;
		private int brokerSyncTimeout = DEFAULT_BROKER_SYNC_TIMEOUT;
		private int brokerSyncHangTimeout = DEFAULT_BROKER_SYNC_HANG_TIMEOUT;
		private boolean brokerWaitSyncOnShutdown = DEFAULT_BROKER_WAIT_SYNC_ON_SHUTDOWN;
		private boolean webServiceStartup = DEFAULT_WEB_SERVICE_STARTUP;
		private boolean useStreamAPIProvider = DEFAULT_USE_STREAM_API_PROVIDER;
		/**
		 * Set either directly or from the global temp path. It is passed to the command line's
		 * authentication setup together with the JMX credentials.
		 */
		private String authFilesDirectory;

		/**
		 * Runs the directory probing on every newBuilder call. The chosen paths are only defaults
		 * that later settings may replace.
		 */
		private StreamServiceConfigurationBuilder() {
			kafkaVersion = DEFAULT_KAFKA_VERSION;
			unpackBasePath = new File(DEFAULT_BASE_KAFKA_UNPACK_DIR);
			baseLogPaths = DEFAULT_KAFKA_DATA_DIR;
			// catalina.home is the system property holding the Tomcat installation directory; it
			// is null when not running under Tomcat.
			final String tomcatHome = System.getProperty("catalina.home");
			// prefer a writable Tomcat home, otherwise fall back to the runtime storage path
			if(tomcatHome != null && new File(tomcatHome).exists() && new File(tomcatHome).isDirectory() && isWritable(tomcatHome)) {
				unpackBasePath = new File(tomcatHome + File.separator + "kafka");
				baseLogPaths = new File(tomcatHome, "kafka-data").getAbsolutePath();
			} else {
				// If the runtime storage path is null or empty, the relative defaults "kafka" and
				// "kafka-data" remain and resolve against the process working directory.
				final String pathForFile = FileStorageManager.getRealPathForFile("file://runtime:/");
				if (!Strings.isNullOrEmpty(pathForFile))
				{
					unpackBasePath = new File(pathForFile, DEFAULT_BASE_KAFKA_UNPACK_DIR);
					baseLogPaths = new File(pathForFile, DEFAULT_KAFKA_DATA_DIR).getAbsolutePath();
				}
			}
			security = Optional.absent();
			brokerStartupTimeout = DEFAULT_BROKER_STARTUP_TIMEOUT;
			webServiceStartup = DEFAULT_WEB_SERVICE_STARTUP;
		}

		public StreamServiceConfigurationBuilder withBrokerPort(int brokerPort) {
			this.brokerPort = brokerPort;
			return this;
		}

		public StreamServiceConfigurationBuilder withKeeperPort(int keeperPort) {
			this.keeperPort = keeperPort;
			return this;
		}

		public StreamServiceConfigurationBuilder withJmxPort(int jmxPort) {
			this.jmxPort = jmxPort;
			return this;
		}

		public StreamServiceConfigurationBuilder withJmxAddress(String jmxAddress){
			this.jmxAddress = jmxAddress;
			return this;
		}

		public StreamServiceConfigurationBuilder withJmxUser(String jmxUser){
			this.jmxUser = jmxUser;
			return this;
		}

		public StreamServiceConfigurationBuilder withJmxPassword(String jmxPassword){
			this.jmxPassword = jmxPassword;
			return this;
		}

		public StreamServiceConfigurationBuilder withAuthFilesDirectory(String authFilesDirectory){
			this.authFilesDirectory = authFilesDirectory;
			return this;
		}

		public StreamServiceConfigurationBuilder withUnpackBasePath(File unpackBasePath){
			this.unpackBasePath = unpackBasePath;
			return this;
		}

		public StreamServiceConfigurationBuilder withBrokerAddress(String brokerAddress) {
			this.brokerAddress = brokerAddress;
			return this;
		}

		public StreamServiceConfigurationBuilder withKeeperAddress(String keeperAddress) {
			this.keeperAddress = keeperAddress;
			return this;
		}

		public StreamServiceConfigurationBuilder withBaseLogPaths(String baseLogPaths) {
			this.baseLogPaths = baseLogPaths;
			return this;
		}

		public StreamServiceConfigurationBuilder withJvmPerformanceOptions(String[] jvmPerformanceOptions) {
			this.jvmPerformanceOptions = jvmPerformanceOptions;
			return this;
		}

		public StreamServiceConfigurationBuilder withGcLogOptions(String[] gcLogOptions) {
			this.gcLogOptions = gcLogOptions;
			return this;
		}

		public StreamServiceConfigurationBuilder withDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public StreamServiceConfigurationBuilder withDebugPort(int debugPort) {
			this.debugPort = debugPort;
			return this;
		}

		public StreamServiceConfigurationBuilder withJavaHome(String javaHome) {
			this.javaHome = javaHome;
			return this;
		}

		public StreamServiceConfigurationBuilder withOsName(String osName) {
			this.osName = osName;
			return this;
		}

		public StreamServiceConfigurationBuilder withKafkaVersion(String kafkaVersion) {
			this.kafkaVersion = kafkaVersion;
			return this;
		}

		public StreamServiceConfigurationBuilder withJavaVersion(String jvmVersion) {
			this.javaVersion = jvmVersion;
			return this;
		}

		/**
		 * Overwrites any auth directory set earlier with the settings' temp path, then applies all
		 * settings through an adapter that adds SETTINGS_PREFIX to each name.
		 */
		public StreamServiceConfigurationBuilder withGlobalSettings(final Settings globalSettings) {
			this.authFilesDirectory = globalSettings.getTempPath();
			return withSettings(new SettingsSource() {
				@Override
				public int getAsInt(final String setting, final int defaultValue) {
					return globalSettings.getAsInt(SETTINGS_PREFIX + setting, defaultValue);
				}

				@Override
				public String getAsString(final String setting, final String defaultValue) {
					return globalSettings.getSetting(SETTINGS_PREFIX + setting, defaultValue);
				}

				@Override
				public boolean getAsBoolean(final String setting, final boolean defaultValue) {
					return globalSettings.getAsBoolean(SETTINGS_PREFIX + setting, defaultValue);
				}
				// The prefix is not adjusted here, so callers pass the full key, as withSettings
				// does with SERVER_PROPERTIES_SETTINGS.
				@Override public Map<String, String> getSettingsStartingWith(final String prefix) {
					return globalSettings.getSettingsStartingWith(prefix);
				}
			});
		}

		public StreamServiceConfigurationBuilder withSecuritySettings(final ClusterConfiguration clusterConfig){
			this.security = KafkaSecurity.systemDefault(clusterConfig);

			return this;
		}

		/**
		 * Reads properties from the page by their bare names, with no prefix. A missing property
		 * yields the caller's default, and no server properties can come from a page because the
		 * prefix lookup returns an empty map.
		 */
		public StreamServiceConfigurationBuilder withServiceConfiguration(final ClipboardPage serviceConfiguration) {
			return withSettings(new SettingsSource() {
				@Override
				public int getAsInt(final String setting, final int defaultValue) {
					ClipboardProperty property = serviceConfiguration.getIfPresent(setting);

					return property == null ? defaultValue : property.toInteger();
				}

				@Override
				public String getAsString(final String setting, final String defaultValue) {
					ClipboardProperty property = serviceConfiguration.getIfPresent(setting);

					return property == null ? defaultValue : property.getStringValue();
				}

				@Override
				public boolean getAsBoolean(final String setting, final boolean defaultValue) {
					ClipboardProperty property = serviceConfiguration.getIfPresent(setting);

					return property == null ? defaultValue : property.toBoolean();
				}

				@Override
				public Map<String, String> getSettingsStartingWith(String prefix) {
					return Collections.emptyMap();
				}
			});
		}

		/**
		 * Each field is re-read with its current value as the default, so call order decides the
		 * winner. For example, withBrokerPort(9093) followed by a source without pyBrokerPort
		 * keeps 9093, while a source holding pyBrokerPort=9094 replaces it, and a later
		 * withBrokerPort call would override that again.
		 */
		private StreamServiceConfigurationBuilder withSettings(SettingsSource globalSettings) {
			brokerPort = globalSettings.getAsInt(BROKER_PORT_SETTING, brokerPort);
			keeperPort = globalSettings.getAsInt(KEEPER_PORT_SETTING, keeperPort);
			jmxPort = globalSettings.getAsInt(JMX_PORT_SETTING, jmxPort);
			jmxAddress = globalSettings.getAsString(BROKER_JMX_ADDRESS_SETTING, jmxAddress);
			// The JMX user and password keep earlier builder values when the source lacks them,
			// and default to empty strings when nothing was set beforehand.
			jmxUser = globalSettings.getAsString(JMX_USER_SETTING, Strings.nullToEmpty(jmxUser));
			jmxPassword = globalSettings.getAsString(JMX_PASSWORD_SETTING, Strings.nullToEmpty(jmxPassword));
			kafkaVersion = globalSettings.getAsString(KAFKA_VERSION, kafkaVersion);
			// A setting replaces the whole base path, not just its last segment; build() still
			// appends the version suffix to whatever path results.
			unpackBasePath = new File(globalSettings.getAsString(UNPACK_BASE_PATH_SETTING, unpackBasePath.getPath()));
			baseLogPaths = globalSettings.getAsString(BASE_LOG_PATH_SETTING, baseLogPaths);
			// Left null when no source names a custom path, which makes build() place application
			// logs under the unpack directory.
			customAppLogPath = globalSettings.getAsString(APPLICATION_LOG_SETTING, customAppLogPath);
			keeperAddress = globalSettings.getAsString(KEEPER_ADDRESS_SETTING, keeperAddress);
			brokerAddress = globalSettings.getAsString(BROKER_ADDRESS_SETTING, brokerAddress);
			forceUnpack = globalSettings.getAsBoolean(FORCE_UNPACK_SETTING, forceUnpack);
			diskUsagePercentThreshold = globalSettings.getAsInt(DISK_USAGE_THRESHOLD, diskUsagePercentThreshold);
			// Merges rather than replaces, so server properties from several sources accumulate in
			// the builder.
			serverProperties.putAll(globalSettings.getSettingsStartingWith(SERVER_PROPERTIES_SETTINGS));
			preferableReplicationFactor = globalSettings.getAsInt(PREFERABLE_REPLICATION_FACTOR, preferableReplicationFactor);
			topicPartitionsCount = globalSettings.getAsInt(TOPIC_PARTITIONS_COUNT, topicPartitionsCount);
			debug = globalSettings.getAsBoolean(DEBUG, debug);
			debugPort = globalSettings.getAsInt(DEBUG_PORT, debugPort);
			webServiceStartup = globalSettings.getAsBoolean(WEB_SERVICE_STARTUP_SETTINGS, webServiceStartup);
			javaHome = globalSettings.getAsString(JAVA_HOME, javaHome);
			// These options are stored as one whitespace-separated string in settings and split
			// into separate arguments here.
			heapOptions = getAsStrings(globalSettings, HEAP_OPTIONS, heapOptions);
			jvmPerformanceOptions = getAsStrings(globalSettings, JVM_PERFORMANCE_OPTIONS, jvmPerformanceOptions);
			gcLogOptions = getAsStrings(globalSettings, GC_LOG_OPTIONS, gcLogOptions);
			log4jOptions = globalSettings.getAsString(LOG4J_OPTIONS, log4jOptions);
			brokerStartupTimeout = globalSettings.getAsInt(BROKER_STARTUP_TIMEOUT_SETTING, brokerStartupTimeout);
			brokerSyncTimeout = globalSettings.getAsInt(BROKER_SYNC_TIMEOUT_SETTING, brokerSyncTimeout);
			brokerSyncHangTimeout = globalSettings.getAsInt(BROKER_SYNC_HANG_TIMEOUT_SETTING, brokerSyncHangTimeout);
			brokerWaitSyncOnShutdown = globalSettings.getAsBoolean(BROKER_WAIT_SYNC_ON_SHUTDOWN, brokerWaitSyncOnShutdown);
			useStreamAPIProvider = globalSettings.getAsBoolean(USE_STREAM_API_PROVIDER, useStreamAPIProvider);
			return this;
		}

		/**
		 * Reads with a null default so an absent setting can be told apart and the current array
		 * kept. Runs of whitespace split the value, so "-Xms1g  -Xmx2g" becomes two elements; a
		 * leading space, as in " -Xms1g", gives an empty first element because String.split keeps
		 * it.
		 */
		public String[] getAsStrings(SettingsSource globalSettings, String setting, String[] defaultValue) {
			String opt = globalSettings.getAsString(setting, null);
			if (opt != null) {
				return opt.split("\\s+");
			} else {
				return defaultValue;
			}
		}

		/**
		 * Replaces any broker address from defaults or settings with the member's address. This is
		 * the only place nodeId is set.
		 */
		public StreamServiceConfigurationBuilder withMemberInfo(MemberInfo memberInfo) {
			this.brokerAddress = memberInfo.getAddress();
			this.nodeId = memberInfo.getPrpcId();

			return this;
		}

		/**
		 * Writes the same field that the pyForceUnpack setting controls, so whichever of the two
		 * runs last takes effect.
		 */
		public StreamServiceConfigurationBuilder withForceOverwriteDistribution(final boolean forceOverwriteDistribution) {
			this.forceUnpack = forceOverwriteDistribution;
			return this;
		}

		public StreamServiceConfigurationBuilder withSecurity(final KafkaSecurity security) {
			// fromNullable turns a null argument into absent, so passing null clears any security
			// set before.
			this.security = Optional.fromNullable(security);
			return this;
		}

		public StreamServiceConfiguration build() {
			return new StreamServiceConfiguration(this);
		}

		/**
		 * Files.isWritable checks access for the current process. A SecurityException from the
		 * security manager is reported as false, which sends the constructor to the runtime
		 * storage fallback.
		 */
		private boolean isWritable(String path) {
			boolean isWritable = false;
			try {
				isWritable = Files.isWritable(new File(path).toPath());
			} catch(SecurityException e) {
				// treated as not writable
			}
			return isWritable;
		}

		/**
		 * Common view over global Settings and clipboard pages, so withSettings holds one set of
		 * reads for both sources; every getter takes the default to return when a setting is
		 * missing.
		 */
		private interface SettingsSource {
			int getAsInt(final String setting, final int defaultValue);
			String getAsString(final String setting, final String defaultValue);
			boolean getAsBoolean(final String setting, final boolean defaultValue);
			Map<String, String> getSettingsStartingWith(final String prefix);
		}
	}

	private final int brokerPort;
	private final int keeperPort;
	private final int jmxPort;
	private final String jmxUser;
	private final String jmxPassword;
	/**
	 * Already includes the version suffix, unlike the builder's base path.
	 */
	private final File unpackPath;
	private final String kafkaVersion;
	private final String baseLogPaths;
	private final String brokerAddress;
	private final String keeperAddress;
	private final String jmxAddress;
	/**
	 * Either the custom application log path or the logs directory inside the unpack path.
	 */
	private File appLogPath;
	private String nodeId;
	private final boolean forceUnpack;
	private final boolean webServiceStartup;
	/**
	 * Immutable snapshot, so builder changes after build() do not reach this configuration.
	 */
	private final Map<String,String> serverProperties;
	private final int diskUsagePercentThreshold;
	private final int preferableReplicationFactor;
	private final int topicPartitionsCount;
	private final Optional<KafkaSecurity> security;
	private final int brokerStartupTimeout;
	private final int brokerSyncTimeout;
	private final int brokerSyncHangTimeout;
	private final boolean brokerWaitSyncOnShutdown;
	private final boolean useStreamAPIProvider;
	private final String authFilesDirectory;

	/**
	 * Built once in the constructor from the final fields; getCommandLine asks it for the argument
	 * array.
	 */
	private KafkaCommandLine kafkaCommandLine;

	/**
	 * Order matters here. unpackPath must be derived from kafkaVersion before KafkaCommandLine is
	 * created with it, and the JMX fields must be copied before authentication is configured from
	 * them.
	 */
	private StreamServiceConfiguration(StreamServiceConfigurationBuilder builder) {
		this.brokerAddress = builder.brokerAddress;
		this.kafkaVersion = builder.kafkaVersion;
		this.unpackPath = new File(String.format("%s-%s", builder.unpackBasePath.getPath(), kafkaVersion));
		this.brokerPort = builder.brokerPort;
		this.keeperAddress = builder.keeperAddress;
		this.keeperPort = builder.keeperPort;
		this.nodeId = builder.nodeId;
		this.jmxPort = builder.jmxPort;
		this.jmxAddress = builder.jmxAddress;
		this.jmxUser = builder.jmxUser;
		this.jmxPassword = builder.jmxPassword;
		this.forceUnpack = builder.forceUnpack;
		// Guava's ImmutableMap rejects null keys and values, so a null server property value makes
		// build() throw.
		this.serverProperties = new ImmutableMap.Builder<String,String>().putAll(builder.serverProperties).build();
		this.baseLogPaths = builder.baseLogPaths;
		this.diskUsagePercentThreshold = builder.diskUsagePercentThreshold;
		this.preferableReplicationFactor = builder.preferableReplicationFactor;
		this.topicPartitionsCount = builder.topicPartitionsCount;
		this.security = builder.security;
		this.brokerStartupTimeout = builder.brokerStartupTimeout;
		this.brokerSyncTimeout = builder.brokerSyncTimeout;
		this.brokerSyncHangTimeout = builder.brokerSyncHangTimeout;
		this.brokerWaitSyncOnShutdown = builder.brokerWaitSyncOnShutdown;
		this.webServiceStartup = builder.webServiceStartup;
		this.useStreamAPIProvider = builder.useStreamAPIProvider;
		this.authFilesDirectory = builder.authFilesDirectory;
		this.kafkaCommandLine = new KafkaCommandLine(unpackPath,jmxAddress,jmxPort);
		this.kafkaCommandLine.setJavaHome(builder.javaHome);
		this.kafkaCommandLine.setHeapOptions(builder.heapOptions);
		// Uses the values already copied into this object rather than reading the builder again.
		this.kafkaCommandLine.configureAuthentication(this.jmxUser, this.jmxPassword, this.jmxPort, this.authFilesDirectory);
		this.kafkaCommandLine.setDebug(builder.debug);
		this.kafkaCommandLine.setDebugPort(builder.debugPort);
		this.kafkaCommandLine.setLog4jOptions(builder.log4jOptions);
		this.kafkaCommandLine.setJvmPerformanceOptions(builder.jvmPerformanceOptions);
		this.kafkaCommandLine.setGCLogOpts(builder.gcLogOptions);
		this.appLogPath = builder.customAppLogPath == null ? new File(unpackPath, DEFAULT_KAFKA_LOGS_DIR) : new File(builder.customAppLogPath);
		// The absolute form is passed so a relative log path does not depend on the launched
		// process's working directory.
		this.kafkaCommandLine.setAppLogDir(appLogPath.getAbsolutePath());
	}

	/**
	 * Each builder starts fresh, repeating the Tomcat and runtime directory checks.
	 */
	public static StreamServiceConfigurationBuilder newBuilder() {
		return new StreamServiceConfigurationBuilder();
	}

	public int getBrokerPort() {
		return brokerPort;
	}

	public int getKeeperPort() {
		return keeperPort;
	}

	public int getJmxPort() {
		return jmxPort;
	}

	public String getJmxUser(){
		return jmxUser;
	}

	public String getJmxPassword(){
		return jmxPassword;
	}

	@Override
	public File getUnpackPath() {
		return unpackPath;
	}

	public String getBaseLogPaths() {
		return baseLogPaths;
	}

	public File getAppLogDir() {
		return appLogPath;
	}

	public String getBrokerAddress() {
		return brokerAddress;
	}

	public String getKeeperAddress() {
		return keeperAddress;
	}

	public String getBrokerAddressWithPort() {
		return getBrokerAddress() + ":" + getBrokerPort();
	}

	public String getKeeperAddressWithPort() {
		return getKeeperAddress() + ":" + getKeeperPort();
	}

	public String getJmxAddress() {
		return jmxAddress;
	}

	@Override
	public boolean getForceUnpack() {
		return forceUnpack;
	}

	public int getDiskUsagePercentThreshold() {
		return diskUsagePercentThreshold;
	}

	/**
	 * The returned map is the immutable copy made at build time, so callers cannot change it.
	 */
	public Map<String,String> getServerProperties() {
		return serverProperties;
	}

	public int getPreferableReplicationFactor() {
		return preferableReplicationFactor;
	}

	public int getTopicPartitionsCount() {
		return topicPartitionsCount;
	}

	public String getKafkaVersion() {
		return kafkaVersion;
	}

	/**
	 * Returns the security holder set through the builder, absent when none was configured.
	 */
	public Optional<KafkaSecurity> getSslConfiguration() {
		return security;
	}

	public int getBrokerStartupTimeout() {
		return brokerStartupTimeout;
	}

	public int getBrokerSyncTimeout() {
		return brokerSyncTimeout;
	}

	public int getBrokerSyncHangTimeout() {
		return brokerSyncHangTimeout;
	}

	public boolean getBrokerWaitSyncOnShutdown() {
		return brokerWaitSyncOnShutdown;
	}

	public boolean getWebServiceStartup() {
		return webServiceStartup;
	}

	public boolean useStreamAPIProvider() { return useStreamAPIProvider; }

	@Override
	public String[] getCommandLine() {
		return kafkaCommandLine.buildCommandLine();
	}

	/**
	 * Scans the page's broker list for an entry whose node id equals the given one and returns
	 * that entry's broker id. It returns -1 when the list is missing or no entry matches. The
	 * nodeId argument is used, not this object's nodeId field.
	 */
	public int getBrokerId(final ClipboardPage serviceConfiguration, final String nodeId) {
		ClipboardProperty brokers = serviceConfiguration.getIfPresent(BROKERS);
		if(brokers != null) {
			// Runs from 1 through size inclusive, treating the clipboard list as one-based.
			for (int i = 1; i <= brokers.size(); i++) {
				ClipboardPage broker = brokers.getPageValue(i);
				String brokerNodeId = broker.getString(BROKERS_NODE_ID);
				// Equality is checked on the broker's stored id, so the first matching entry wins
				// when several share a node id.
				if (brokerNodeId.equals(nodeId)) {
					return broker.getInteger(BROKERS_BROKER_ID);
				}
			}
		}

		return -1;
	}
}
