/*
 * Starts a Hazelcast member for the cluster provider and keeps the local member's name and
 * identity in two distributed maps. initialize puts this class's class loader in place as the
 * context loader. It then either builds a configuration through the subclass hook or loads the
 * external file named in the cluster configuration. After that it opens the alias and membership
 * maps and asks the subclass to install its membership listener. The helpers below build the SSL,
 * thread-count and map settings that a subclass factory can use. getLocalMember, registerLocalNode
 * and setLocalMemberName use the maps, so initialize must have run first.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapAttributeConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.SSLConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.nio.ssl.SSLContextFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterEncryptionService;
import com.lanritec.platform.cluster.ClusterInitializationException;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberHealthStatus;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.cluster.internal.util.HazelCastLoggerFactory;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.hazelcast.util.HazelcastOperation;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract class that provides helper methods for Hazelcast based clusters
 * 
 */

public abstract class AbstractHazelcastClusterProvider extends AbstractClusterProvider {

  /**
   * Source version.
   */
  private static final String VERSION = ModuleVersion.register("$Id: HazelcastClusterInternal.java 203443 2016-07-14 09:34:06Z jsmith $");
  /**
   * getMapConfigForAliasCache configures a map under this same name, so its no-eviction setting
   * applies to the map that initialize opens.
   */
  protected static final String mClusterMemberAliasCacheName = "pega/kernel/cluster/membership/member/alias";
  public static final String CLIENT_CLUSTER_TOPOLOGY = "pega/kernel/cluster/client/topology";
  protected static final LogHelper oLog = new LogHelper(AbstractHazelcastClusterProvider.class);

  /**
   * Maps a member UUID to its display name; getLocalMember writes the local entry here.
   */
  protected IMap<UUID, String> mClusterMemberAliasCache;
  /**
   * Maps a member UUID to its full member description; registerLocalNode writes to it.
   */
  private IMap<UUID, ClusterMember> mClusterNodeMembershipCache;
  protected HazelcastInstance mHzCluster;
  /**
   * Kept apart from mLocalMemberInfo because getLocalMember replaces that object with a fresh one
   * and then copies this name onto it; it stays empty until initialize reads the configured name.
   */
  protected String mLocalMemberName = "";

  AbstractHazelcastClusterProvider(Diagnostic diagnostic) {
    super(diagnostic);
  }

  /**
   * @return the clusterMember object describing the local (i.e. current) node
   */
  @Override
  public ClusterMember getLocalMember() {
    // Only a running instance can supply a UUID and reach the alias map, so the stopped branch
    // reuses the last built info object.
    if (isRunning()) {
      UUID uuid = getUUID();
      if (!mLocalMemberInfo.equals(uuid)) {
        mClusterMemberAliasCache.put(uuid, mLocalMemberName);
      }

      // The info object is rebuilt from the subclass on every running call, so the name and active
      // flag set next are applied again each time.
      mLocalMemberInfo = getClusterMemberInfo(uuid);
      mLocalMemberInfo.setName(mLocalMemberName);
      mLocalMemberInfo.setActiveState(true);
    }
    else {
      // The stale info is still returned so that callers get a member object, but it is marked
      // inactive.
      mLocalMemberInfo.setActiveState(false);
    }

    return mLocalMemberInfo;
  }

  protected abstract UUID getUUID();

  protected abstract ClusterMemberInfo getClusterMemberInfo(UUID nodeLocalUid);

  @Override
  public void initialize() {
    // The caller's context class loader is saved here and put back at the end of initialize, after
    // Hazelcast has started under this class's loader.
    ClassLoader savedContextClassLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

    // Save the local member name before the instance is created
    mLocalMemberName = mLocalMemberInfo.getName();

    // Setup logging explicitly
    System.setProperty("hazelcast.logging.class", HazelCastLoggerFactory.class.getCanonicalName());

    // Initialize the cluster config file
    String clusterConfigFile = clusterConfig.getClusterConfigFile();
    // The configuration returns an empty file name when none is set, which selects the built-in
    // configuration.
    if ("".equals(clusterConfigFile)) {
      // If no config file was provided then build an instance
      mHzCluster = configureAndCreateHazelcastInstance();
    }
    else {
      // A file name was configured, so Hazelcast loads its whole configuration from that file and
      // configureAndCreateHazelcastInstance is not called.
      oLog.infoForced("Setting up Hazelcast with a custom cluster config file: " + clusterConfigFile);
      // Hazelcast.newHazelcastInstance() with no argument reads the file named by the
      // hazelcast.config system property. The property must therefore be set before the next line.
      System.setProperty("hazelcast.config", clusterConfigFile);
      mHzCluster = Hazelcast.newHazelcastInstance();
    }

    // Guards against a subclass factory that returns null, since every later step dereferences the
    // instance.
    if (mHzCluster == null) {
      throw new ClusterInitializationException("Hazelcast instance not properly instantiated");
    }

    mClusterMemberAliasCache = HazelcastOperation.perform(() -> mHzCluster.<UUID, String>getMap(mClusterMemberAliasCacheName));
    mClusterNodeMembershipCache = HazelcastOperation.perform(() -> ClusterConstants.nodeMembershipCache(mHzCluster));
    // Runs after both maps are assigned, so a listener can use them from its first event.
    initializeMembershipListener();

    // Log when this is the only member of the cluster
    Integer serverCount = HazelcastOperation.perform(() -> mHzCluster.getCluster().getMembers().size());
    // A count of 1 means no other member had joined when this one came up.
    if (serverCount == 1) {
      oLog.info("First node in this Cluster is starting.");
    }

    // Get the actual address of this node
    final InetAddress hzLocalAddress = HazelcastOperation.perform(() -> ((InetSocketAddress)mHzCluster.getLocalEndpoint().getSocketAddress()).getAddress());
    if (hzLocalAddress != null && !hzLocalAddress.isLoopbackAddress()) {
      mLocalAddress = hzLocalAddress;
    }
    else {
      oLog.info("Could not fetch this machine's ip address using Hazelcast, continuing with '" + mLocalAddress.getCanonicalHostName() + "'");
    }

    Thread.currentThread().setContextClassLoader(savedContextClassLoader);
  }

  protected abstract boolean initializeMembershipListener();

  /**
   * Stores the local info under its UUID; setLocalMemberName calls this after each rename so that
   * other members see the new name.
   */
  protected void registerLocalNode() {
    // put replaces any existing entry for this UUID, so a rename after the first registration
    // updates the stored member.
    mClusterNodeMembershipCache.put(mLocalMemberInfo.getUUID(), mLocalMemberInfo);
  }

  protected abstract HazelcastInstance configureAndCreateHazelcastInstance();

  /**
   * Helper function to configure SSL context for Hazel cast. <br>
   * Switches between file system and db based on the provided configuration.
   *
   * @return SSLConfig with appropriate configurations.
   */
  protected SSLConfig configureSslContext() {
    // The file system is chosen only when both the keystore and the truststore paths resolve to
    // non-blank values. For example, a keystore path with a blank truststore selects the database
    // branch.
    boolean isFileSystem = !StringUtils.isBlank(ClusterEncryptionService.getProperty(clusterConfig.getClusterKeyStoreFilePath(), "pega.cluster.keyStore"))
            && !StringUtils.isBlank(ClusterEncryptionService.getProperty(clusterConfig.getClusterTrustStoreFilePath(), "pega.cluster.trustStore"));
    oLog.info("Loading encryption artifact from " + (isFileSystem ? "File system" : "Database"));

    if (isFileSystem) {
      return configureFileSystemSslContext();
    }

    return configureDbSslContext();
  }

  /**
   * Configure SSL context from db. <br>
   *
   * @return SSLConfig
   */
  protected SSLConfig configureDbSslContext() {
    SSLConfig sslConfig = new SSLConfig();
    sslConfig.setEnabled(true);

    // Only store names are passed on here; the chosen SSL context factory uses them to load the
    // stores.
    sslConfig.setProperty("keyStoreName", clusterConfig.getClusterKeyStoreName());
    sslConfig.setProperty("trustStoreName", clusterConfig.getClusterTrustStoreName());

    // A factory instance supplied by the configuration takes precedence; otherwise Hazelcast
    // creates the factory from the configured class name.
    SSLContextFactory sslContextFactory = clusterConfig.getSSLContextFactory();
    if (null == sslContextFactory) {
      sslConfig.setFactoryClassName(clusterConfig.getClusterSslContextFactoryClass());
    }
    else {
      sslConfig.setFactoryImplementation(sslContextFactory);
    }

    return sslConfig;
  }

  /**
   * Configure SSL context from File system. <br>
   *
   * @return SSLConfig
   */
  protected SSLConfig configureFileSystemSslContext() {
    SSLConfig sslConfig = new SSLConfig();
    sslConfig.setEnabled(true);
    // The same decrypter class is used for both the keystore and the truststore passwords.
    String customDescrypterClass = clusterConfig.getClusterEncrypterCustomClass();

    // Keystore and truststore are given as file system paths
    sslConfig.setProperty("keyStore", ClusterEncryptionService.getProperty(clusterConfig.getClusterKeyStoreFilePath(), "pega.cluster.keyStore"));
    sslConfig.setProperty("keyStorePassword", ClusterEncryptionService.decryptPassword(customDescrypterClass, ClusterEncryptionService
            .getProperty(clusterConfig.getClusterKeyStorePassword(), "pega.cluster.keyStorePassword")));
    sslConfig.setProperty("trustStore", ClusterEncryptionService.getProperty(clusterConfig.getClusterTrustStoreFilePath(), "pega.cluster.trustStore"));
    sslConfig.setProperty("trustStorePassword", ClusterEncryptionService.decryptPassword(customDescrypterClass, ClusterEncryptionService
            .getProperty(clusterConfig.getClusterTrustStorePassword(), "pega.cluster.trustStorePassword")));

    sslConfig.setProperty("keyManagerAlgorithm", clusterConfig.getClusterSupportedKeyManagerAlgorithm());
    sslConfig.setProperty("trustManagerAlgorithm", clusterConfig.getClusterSupportedTrustManagerAlgorithm());
    sslConfig.setProperty("protocol", clusterConfig.getClusterSupportedEncryptionProtocol());

    // Hazelcast's built-in factory reads the keyStore, trustStore, password, algorithm and
    // protocol properties set above.
    sslConfig.setFactoryClassName("com.hazelcast.nio.ssl.BasicSSLContextFactory");
    return sslConfig;
  }

  /*
   * Applies the configured Hazelcast thread counts to the given config.
   */
  protected void configureHZThreadCounts(Config config) {
    // Each setting is written only when it is non-null, so an unset value keeps Hazelcast's
    // default; the strings are passed through without being checked.
    String numOfThreads = clusterConfig.getHazelCastOpGenericThreadCnt();
    if (numOfThreads != null) {
      config.setProperty("hazelcast.operation.generic.thread.count", numOfThreads);
      numOfThreads = null;
    }

    numOfThreads = clusterConfig.getHazelCastOpThreadCnt();
    if (numOfThreads != null) {
      config.setProperty("hazelcast.operation.thread.count", numOfThreads);
      numOfThreads = null;
    }

    numOfThreads = clusterConfig.getHazelCastIOThreadCnt();
    if (numOfThreads != null) {
      config.setProperty("hazelcast.io.thread.count", numOfThreads);
      numOfThreads = null;
    }

    numOfThreads = clusterConfig.getHazelCastEventThreadCnt();
    if (numOfThreads != null) {
      config.setProperty("hazelcast.event.thread.count", numOfThreads);
    }

    // hz async executor threads
    numOfThreads = clusterConfig.getHazelCastAsyncThreadCnt();
    if (numOfThreads != null) {
      // Integer.valueOf throws NumberFormatException when the configured async count is not a
      // number.
      config.getExecutorConfig("hz:async").setPoolSize(Integer.valueOf(numOfThreads));
    }
  }

  /**
   * setMapConfigs replaces every map config already held by config, so this call must come before
   * any other map config is added.
   */
  void configureMapCategories(Config config) {
    Map<String, MapConfig> dmCategories = new HashMap<>();

    // Set Cluster Member Alias Cache
    MapConfig aliasCacheConfig = getMapConfigForAliasCache();
    dmCategories.put(aliasCacheConfig.getName(), aliasCacheConfig);

    // Set Presence Map Config
    MapConfig mapConfig = getMapConfigForPresence();
    dmCategories.put(mapConfig.getName(), mapConfig);

    config.setMapConfigs(dmCategories);
  }

  protected MapConfig getMapConfigForAliasCache() {
    MapConfig aliasCacheConfig = new MapConfig(mClusterMemberAliasCacheName);
    // With no eviction, aliases stay in the map until they are removed or overwritten.
    aliasCacheConfig.setEvictionPolicy(EvictionPolicy.NONE);
    return aliasCacheConfig;
  }

  protected MapConfig getMapConfigForPresence() {
    // Adds a query attribute named presenceattribute whose values come from the extractor class,
    // which Hazelcast loads by name.
    MapAttributeConfig attributeConfig = new MapAttributeConfig();
    attributeConfig.setName("presenceattribute");
    attributeConfig.setExtractor("com.lanritec.belvarex.cluster.internal.presence.holders.PresenceUserAttributeExtractor");

    MapConfig mapConfig = new MapConfig();
    mapConfig.setName("PresenceDataGrid");
    mapConfig.addMapAttributeConfig(attributeConfig);

    return mapConfig;
  }

  protected ClusterConfiguration getClusterConfig() {
    return clusterConfig;
  }

  @Override
  protected Object getClusteringTechnologyInstance() {
    return mHzCluster;
  }

  @Override
  protected void shutdownClusteringTechnologyInstance() {
    // After this, getClusteringTechnologyInstance returns null and getClusterName cannot be called
    // until a new instance is created.
    mHzCluster.shutdown();
    mHzCluster = null;
  }

  @Override
  protected String getClusterName() {
    return mHzCluster.getConfig().getGroupConfig().getName();
  }

  @Override
  public void setNameForLocalMember(String aName) {
    // A rename requested while the cluster is not running is ignored.
    if (isRunning()) {
      super.setNameForLocalMember(aName);
      setLocalMemberName(aName);
    }
  }

  protected void setLocalMemberName(String aName) {
    // Surrounding whitespace is trimmed, and a null name throws NullPointerException.
    mLocalMemberName = aName.trim();
    registerLocalNode();
  }

  public String getNameForLocalMember() {
    return mLocalMemberName;
  }

  @Override
  public ClusterMemberHealthStatus getLocalMemberHealthStatus() {
    // Every call throws, so callers cannot get a health status from this provider.
    throw new UnsupportedOperationException("Method not supported");
  }
}
