/*
 * Holds this node's cluster settings as typed environment settings and turns them into the values
 * the Hazelcast providers ask for. The constructor parses the protocol, provider mode and cluster
 * name once, into fields that setters and validateClusterName can later replace. Every other
 * getter reads the configuration again on each call, so those getters see changed settings.
 * Members found by discovery are kept in a locked, ordered set and merged with the configured
 * addresses into the join list. validate checks the parsed fields and the thread counts and throws
 * on the first setting that cannot be used.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.nio.ssl.SSLContextFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.cluster.ClusterNode;
import com.lanritec.platform.cluster.InvalidClusterConfigurationException;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The cluster settings of this node, read from the environment configuration when the cluster
 * module is created: the protocol and provider mode, the cluster's name and id, the members to
 * join, the local member's name, the Hazelcast configuration file and thread counts, and the
 * encryption (SSL) settings that Hazelcast and the stream service use.
 */
public class ClusterConfiguration implements ClusterConfig
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Defaults to null, so with nothing set parseProtocol returns null, and validate rejects the
   * configuration unless setClusterProtocol supplies a protocol first.
   */
  static final EnvironmentSetting<String> PROTOCOL = EnvironmentSettings.env("identification/cluster/protocol", (String) null,
      EnvironmentSettings.describe("Clustering technology: hazelcast, or none/standalone to run on its own"));

  static final EnvironmentSetting<String> NAME = EnvironmentSettings.env("identification/cluster/name", (String) null,
      EnvironmentSettings.describe("Name of the cluster this node joins"));

  /**
   * getClusterID trims this value and reads a blank or unset value as "Default".
   */
  static final EnvironmentSetting<String> ID = EnvironmentSettings.env("identification/cluster/id", "Default",
      EnvironmentSettings.describe("Id of the group of nodes that form one cluster"));

  static final EnvironmentSetting<String> TRANSPORT = EnvironmentSettings.env("cluster/transport/protocol", "tcp",
      EnvironmentSettings.describe("Transport the cluster members talk over"));

  /**
   * Consulted only when PROVIDER_MODE is blank; an explicit provider mode overrides it.
   */
  static final EnvironmentSetting<Boolean> CLIENT_MODE = EnvironmentSettings.env("cluster/clientserver/clientmode", false,
      EnvironmentSettings.describe("Join the cluster as a client of its server members"));

  /**
   * Matched against the ClusterProviderMode constant names, ignoring case; a value that matches
   * none makes the constructor throw.
   */
  static final EnvironmentSetting<String> PROVIDER_MODE = EnvironmentSettings.env("cluster/provider/mode", (String) null,
      EnvironmentSettings.describe("Cluster provider mode: server, client, embedded, aws_server, aws_client"));

  /**
   * Split on commas with the surrounding spaces removed, and empty entries are skipped, so the
   * empty default yields no configured members.
   */
  static final EnvironmentSetting<String> STATIC_MEMBERS = EnvironmentSettings.env("cluster/hazelcast/members", "",
      EnvironmentSettings.describe("Members to join, as host:port separated by commas"));

  static final EnvironmentSetting<String> LOCAL_MEMBER_NAME = EnvironmentSettings.env("cluster/membership/member/name", "",
      EnvironmentSettings.describe("Name of this member in the cluster"));

  /**
   * validate rejects a negative value; zero passes.
   */
  static final EnvironmentSetting<Integer> MINIMUM_SERVERS = EnvironmentSettings.env("cluster/minimumservers", 1,
      EnvironmentSettings.describe("Fewer server members than this raises an alert"));

  /**
   * getClusterConfigFile trims this value and turns null into the empty string, so callers need
   * only test isEmpty.
   */
  static final EnvironmentSetting<String> CONFIG_FILE = EnvironmentSettings.env("cluster/hazelcast/configfile", "",
      EnvironmentSettings.describe("Hazelcast configuration file; empty builds the configuration from these settings"));

  static final EnvironmentSetting<Boolean> ENCRYPTION_ENABLED = EnvironmentSettings.env("cluster/encryption/enabled", false,
      EnvironmentSettings.describe("Encrypt the traffic between the cluster members"));

  static final EnvironmentSetting<String> KEYSTORE_PATH = EnvironmentSettings.env("cluster/encryption/keystore/path", (String) null,
      EnvironmentSettings.describe("Key store file of the cluster encryption"));

  static final EnvironmentSetting<String> KEYSTORE_PASSWORD = EnvironmentSettings.env("cluster/encryption/keystore/password", (String) null,
      EnvironmentSettings.describe("Password of the key store file"));

  static final EnvironmentSetting<String> KEYSTORE_NAME = EnvironmentSettings.env("cluster/encryption/keystore/name", (String) null,
      EnvironmentSettings.describe("Key store record in the database, used when no key store file is given"));

  static final EnvironmentSetting<String> TRUSTSTORE_PATH = EnvironmentSettings.env("cluster/encryption/truststore/path", (String) null,
      EnvironmentSettings.describe("Trust store file of the cluster encryption"));

  static final EnvironmentSetting<String> TRUSTSTORE_PASSWORD = EnvironmentSettings.env("cluster/encryption/truststore/password", (String) null,
      EnvironmentSettings.describe("Password of the trust store file"));

  static final EnvironmentSetting<String> TRUSTSTORE_NAME = EnvironmentSettings.env("cluster/encryption/truststore/name", (String) null,
      EnvironmentSettings.describe("Trust store record in the database, used when no trust store file is given"));

  static final EnvironmentSetting<String> ENCRYPTER_CLASS = EnvironmentSettings.env("cluster/encryption/decrypter/class", (String) null,
      EnvironmentSettings.describe("Class that decrypts the store passwords"));

  static final EnvironmentSetting<String> SSL_CONTEXT_FACTORY_CLASS = EnvironmentSettings.env("cluster/encryption/sslcontextfactory/class",
      "com.lanritec.belvarex.cluster.internal.encryption.DatabaseSSLContextFactory",
      EnvironmentSettings.describe("Hazelcast SSL context factory that loads the stores from the database"));

  static final EnvironmentSetting<String> KEY_MANAGER_ALGORITHM = EnvironmentSettings.env("cluster/encryption/keymanageralgorithm", "SunX509",
      EnvironmentSettings.describe("Key manager algorithm of the cluster encryption"));

  static final EnvironmentSetting<String> TRUST_MANAGER_ALGORITHM = EnvironmentSettings.env("cluster/encryption/trustmanageralgorithm", "SunX509",
      EnvironmentSettings.describe("Trust manager algorithm of the cluster encryption"));

  static final EnvironmentSetting<String> ENCRYPTION_PROTOCOL = EnvironmentSettings.env("cluster/encryption/protocol", "TLSv1.2",
      EnvironmentSettings.describe("Protocol of the cluster encryption"));

  /**
   * The thread counts stay strings. Null means unset and is skipped by validate; any other value
   * must parse to a positive int after trimming.
   */
  static final EnvironmentSetting<String> OP_GENERIC_THREADS = EnvironmentSettings.env("cluster/hazelcast/threads/operation/generic", (String) null,
      EnvironmentSettings.describe("Hazelcast generic operation threads"));

  static final EnvironmentSetting<String> OP_THREADS = EnvironmentSettings.env("cluster/hazelcast/threads/operation", (String) null,
      EnvironmentSettings.describe("Hazelcast partition operation threads"));

  static final EnvironmentSetting<String> IO_THREADS = EnvironmentSettings.env("cluster/hazelcast/threads/io", (String) null,
      EnvironmentSettings.describe("Hazelcast IO threads"));

  static final EnvironmentSetting<String> EVENT_THREADS = EnvironmentSettings.env("cluster/hazelcast/threads/event", (String) null,
      EnvironmentSettings.describe("Hazelcast event threads"));

  static final EnvironmentSetting<String> ASYNC_THREADS = EnvironmentSettings.env("cluster/hazelcast/threads/async", (String) null,
      EnvironmentSettings.describe("Hazelcast async executor threads"));

  static final EnvironmentSetting<String> AWS_REGION = EnvironmentSettings.env("cluster/aws/region", (String) null,
      EnvironmentSettings.describe("AWS region in which the cluster's members are discovered"));

  static final EnvironmentSetting<String> AWS_SECURITY_GROUP = EnvironmentSettings.env("cluster/aws/securitygroup", (String) null,
      EnvironmentSettings.describe("AWS security group of the cluster's server members"));

  static final EnvironmentSetting<String> AWS_TAG_KEY = EnvironmentSettings.env("cluster/aws/tag/key", (String) null,
      EnvironmentSettings.describe("Tag key that the cluster's AWS instances carry"));

  static final EnvironmentSetting<String> AWS_TAG_VALUE = EnvironmentSettings.env("cluster/aws/tag/value", (String) null,
      EnvironmentSettings.describe("Tag value that the cluster's AWS instances carry"));

  static final EnvironmentSetting<String> AWS_DISCOVERY_FUNCTION = EnvironmentSettings.env("cluster/aws/discoveryfunction", (String) null,
      EnvironmentSettings.describe("Name under which a client discovers the cluster's AWS server members"));

  static final EnvironmentSetting<Integer> PORT = EnvironmentSettings.env("cluster/hazelcast/port", 5701,
      EnvironmentSettings.describe("First port the cluster member listens on; the next free one is taken"));

  static final EnvironmentSetting<Boolean> ON_CLOUD = EnvironmentSettings.env("onPegaCloud", false,
      EnvironmentSettings.describe("The node runs on the hosted cloud"));

  static final EnvironmentSetting<String> DEPLOYMENT_TOPOLOGY = EnvironmentSettings.env("DeploymentTopology", (String) null,
      EnvironmentSettings.describe("Deployment topology of the node"));

  /**
   * Compared with DEPLOYMENT_TOPOLOGY ignoring case, so a matching topology in any letter case
   * counts as the hosted cloud.
   */
  private static final String CLOUD_TOPOLOGY = "PegaCloud";

  /**
   * Source of every setting; all getters except the three fields parsed in the constructor read
   * through it on each call.
   */
  private final Configuration configuration;

  /**
   * Null when no protocol was configured or the value matched no constant; validate throws while
   * it stays null.
   */
  private ClusterProtocol clusterProtocol;

  private ClusterProviderMode clusterProviderMode;

  /**
   * Starts as EMBEDDED and changes only through setRuntime; it is never read from the
   * configuration.
   */
  private Runtime runtime = Runtime.EMBEDDED;

  /**
   * Set from NAME at construction, with a blank value turned into null but not trimmed;
   * validateClusterName later replaces it with the trimmed resolved name.
   */
  private String clusterName;

  /**
   * Null until setSSLContextFactory is called; this class never builds a factory from the
   * configured factory class.
   */
  private SSLContextFactory sslContextFactory;

  /**
   * Guarded by its own monitor. The LinkedHashSet keeps discovery order and drops any member equal
   * to one it already holds.
   */
  private final Set<ClusterNode> discoveredMembers = new LinkedHashSet<>();

  /**
   * Throws InvalidClusterConfigurationException when PROVIDER_MODE names no known mode, so a bad
   * mode fails when the object is created, not later at validate.
   */
  public ClusterConfiguration(Configuration envConfiguration)
  {
    configuration = envConfiguration;
    clusterProtocol = parseProtocol(configuration.get(PROTOCOL));
    clusterProviderMode = parseProviderMode(configuration.get(PROVIDER_MODE), configuration.get(CLIENT_MODE));
    clusterName = blankToNull(configuration.get(NAME));
  }

  /**
   * "none" and "standalone" run the node on its own; a protocol this build has no provider for,
   * or none configured, is null so that the cluster module chooses.
   */
  static ClusterProtocol parseProtocol(String aValue)
  {
    // A null or all-blank value returns null before any trimming, so aValue is known to be
    // non-null below.
    if (blankToNull(aValue) == null)
    {
      return null;
    }
    String value = aValue.trim();
    // Accepted as an alias of STANDALONE; "standalone" itself is matched by the loop below through
    // the constant name.
    if ("none".equalsIgnoreCase(value))
    {
      return ClusterProtocol.STANDALONE;
    }
    // Compares the trimmed value with each constant name, ignoring case.
    for (ClusterProtocol protocol : ClusterProtocol.values())
    {
      if (protocol.name().equalsIgnoreCase(value))
      {
        return protocol;
      }
    }
    // An unknown protocol is not an error here; it becomes null, like an unset one.
    return null;
  }

  /**
   * An explicit mode wins over the client-mode flag, so mode "server" with clientmode true still
   * gives SERVER. A blank mode gives CLIENT when the flag is true and SERVER when it is false.
   */
  private static ClusterProviderMode parseProviderMode(String aValue, boolean isClientMode)
  {
    if (blankToNull(aValue) != null)
    {
      for (ClusterProviderMode mode : ClusterProviderMode.values())
      {
        if (mode.name().equalsIgnoreCase(aValue.trim()))
        {
          return mode;
        }
      }
      // Any non-blank value that matches no constant fails here, so a typo never falls back to the
      // flag.
      throw new InvalidClusterConfigurationException("Unknown cluster provider mode: " + aValue);
    }
    return isClientMode ? ClusterProviderMode.CLIENT : ClusterProviderMode.SERVER;
  }

  private static String blankToNull(String aValue)
  {
    // Returns the original, untrimmed string when it has any non-space character; callers trim
    // where they need to.
    return aValue == null || aValue.trim().isEmpty() ? null : aValue;
  }

  @Override
  public ClusterProtocol getClusterProtocol()
  {
    return clusterProtocol;
  }

  /**
   * Replaces the parsed protocol; validate later checks only that the value is non-null.
   */
  public void setClusterProtocol(ClusterProtocol aProtocol)
  {
    clusterProtocol = aProtocol;
  }

  public ClusterProviderMode getClusterProviderMode()
  {
    return clusterProviderMode;
  }

  /**
   * Replacing the mode also changes the result of isClientModeEnabled and which validate checks
   * apply.
   */
  public void setClusterProviderMode(ClusterProviderMode aMode)
  {
    clusterProviderMode = aMode;
  }

  public Runtime getRuntime()
  {
    return runtime;
  }

  public void setRuntime(Runtime aRuntime)
  {
    runtime = aRuntime;
  }

  /**
   * True when the node is set up to run on the hosted cloud: the onPegaCloud setting, or the
   * deployment topology naming it.
   */
  public boolean isPegaCloud()
  {
    // Either source is enough: the boolean flag, or a deployment topology equal to CLOUD_TOPOLOGY
    // ignoring case. A null topology simply fails the comparison.
    return configuration.get(ON_CLOUD) || CLOUD_TOPOLOGY.equalsIgnoreCase(configuration.get(DEPLOYMENT_TOPOLOGY));
  }

  @Override
  public String getClusterName()
  {
    return clusterName;
  }

  @Override
  public String getClusterID()
  {
    // For example, an id of " east " gives "east", and " " or null gives "Default".
    String id = configuration.get(ID);
    // A configured blank id counts as unset.
    return id == null || id.trim().isEmpty() ? "Default" : id.trim();
  }

  @Override
  public String getTransportProtocol()
  {
    return configuration.get(TRANSPORT);
  }

  @Override
  public boolean isClientModeEnabled()
  {
    // Both client modes count here, although validate's check for missing addresses applies to
    // CLIENT alone.
    return clusterProviderMode == ClusterProviderMode.CLIENT || clusterProviderMode == ClusterProviderMode.AWS_CLIENT;
  }

  /**
   * Resolves the name the node joins under from the configured and stored names, preferring the
   * stored one, and records it in clusterName. The two are compared trimmed and case-sensitively.
   * Configured "blue" with stored "blue " gives "blue", "blue" with "Blue" throws, "blue" with
   * nothing stored gives "blue", and two blank names throw.
   */
  @Override
  public String validateClusterName(String aConfiguredName, String aStoredName)
  {
    String configured = blankToNull(aConfiguredName);
    String stored = blankToNull(aStoredName);
    if (configured != null && stored != null && !configured.trim().equals(stored.trim()))
    {
      throw new InvalidClusterConfigurationException(String.format(
          "The configured cluster name '%s' differs from the name '%s' the cluster was given; a node joins only the cluster of its name",
          configured, stored));
    }
    // At this point both names agree or at most one is set, so taking the stored name first
    // changes nothing when both are present.
    String name = stored != null ? stored.trim() : configured != null ? configured.trim() : null;
    if (name == null)
    {
      throw new InvalidClusterConfigurationException("No cluster name is configured or stored");
    }
    // Only a successful resolution updates clusterName, which getClusterName returns from then on.
    clusterName = name;
    return name;
  }

  @Override
  public void setDiscoveredClusterMembers(Collection<ClusterNode> theMembers)
  {
    // The clear and the refill both happen under the set's lock, so a concurrent reader sees the
    // old list or the new one, never a half-filled one.
    synchronized (discoveredMembers)
    {
      discoveredMembers.clear();
      // A null collection just leaves the set empty.
      if (theMembers != null)
      {
        discoveredMembers.addAll(theMembers);
      }
    }
  }

  public Collection<ClusterNode> getDiscoveredClusterMembers()
  {
    synchronized (discoveredMembers)
    {
      // Copies the set under the lock and hands out an unmodifiable snapshot. Callers can iterate
      // without holding the lock, and later updates do not show through.
      return Collections.unmodifiableList(new ArrayList<>(discoveredMembers));
    }
  }

  /**
   * The members to join, as 'host:port, host:port': the configured members followed by those that
   * discovery found and that are not configured already.
   */
  public String getStaticClusterMembers()
  {
    // An ordered set: configured entries keep their order, and a discovered address equal to a
    // configured string is not added twice.
    Set<String> members = new LinkedHashSet<>();
    // Example: the members " a:5701 , b:5701,,a:5701" plus a discovered node at "c:5701" give
    // "a:5701, b:5701, c:5701". The empty piece is skipped and the repeated address dropped.
    for (String member : configuration.get(STATIC_MEMBERS).split("\\s*,\\s*"))
    {
      if (!member.trim().isEmpty())
      {
        members.add(member.trim());
      }
    }
    // Discovered entries go in as their cluster address strings. An address written differently
    // from the configured one is kept as a separate entry.
    for (ClusterNode node : getDiscoveredClusterMembers())
    {
      members.add(node.getClusterAddress());
    }
    // Returns the empty string when nothing is configured or discovered; for the CLIENT mode,
    // validate treats that as missing servers.
    return String.join(", ", members);
  }

  public Optional<String> getLocalMemberName()
  {
    // Empty when the setting is blank; otherwise the trimmed name.
    return Optional.ofNullable(blankToNull(configuration.get(LOCAL_MEMBER_NAME))).map(String::trim);
  }

  public int getMinimumNumberOfServers()
  {
    return configuration.get(MINIMUM_SERVERS);
  }

  /**
   * @return the Hazelcast configuration file, or the empty string to build the configuration
   */
  public String getClusterConfigFile()
  {
    String file = configuration.get(CONFIG_FILE);
    // The default is already empty; the null check covers a configuration that yields null.
    return file == null ? "" : file.trim();
  }

  public int getPort()
  {
    return configuration.get(PORT);
  }

  /**
   * @return the AWS discovery settings of a server member
   * @throws com.lanritec.platform.cluster.InvalidClusterConfigurationException without region or
   *           security group
   */
  public com.lanritec.platform.cluster.hazelcast.AWSServerClusterConfiguration getAWSServerClusterConfiguration()
  {
    // Built anew from the current settings on each call; the tag key and value are null unless
    // configured.
    return new com.lanritec.platform.cluster.hazelcast.AWSServerClusterConfiguration(configuration.get(AWS_REGION),
        configuration.get(AWS_SECURITY_GROUP), configuration.get(AWS_TAG_KEY), configuration.get(AWS_TAG_VALUE));
  }

  /**
   * @return the AWS discovery settings of a client
   * @throws com.lanritec.platform.cluster.InvalidClusterConfigurationException without region or
   *           discovery function
   */
  public com.lanritec.platform.cluster.hazelcast.AWSClientConfiguration getAWSClientConfiguration()
  {
    // Built anew on each call from the region and the discovery function name, both of which are
    // null unless configured.
    return new com.lanritec.platform.cluster.hazelcast.AWSClientConfiguration(configuration.get(AWS_REGION),
        configuration.get(AWS_DISCOVERY_FUNCTION));
  }

  /**
   * Defaults to false, so encryption stays off unless it is turned on; when it is on, the server
   * and client providers add an SSL config.
   */
  public boolean isEncryptionEnabled()
  {
    return configuration.get(ENCRYPTION_ENABLED);
  }

  public String getClusterKeyStoreFilePath()
  {
    return configuration.get(KEYSTORE_PATH);
  }

  public String getClusterKeyStorePassword()
  {
    return configuration.get(KEYSTORE_PASSWORD);
  }

  public String getClusterKeyStoreName()
  {
    return configuration.get(KEYSTORE_NAME);
  }

  public String getClusterTrustStoreFilePath()
  {
    return configuration.get(TRUSTSTORE_PATH);
  }

  public String getClusterTrustStorePassword()
  {
    return configuration.get(TRUSTSTORE_PASSWORD);
  }

  public String getClusterTrustStoreName()
  {
    return configuration.get(TRUSTSTORE_NAME);
  }

  public String getClusterEncrypterCustomClass()
  {
    return configuration.get(ENCRYPTER_CLASS);
  }

  public String getClusterSslContextFactoryClass()
  {
    return configuration.get(SSL_CONTEXT_FACTORY_CLASS);
  }

  public String getClusterSupportedKeyManagerAlgorithm()
  {
    return configuration.get(KEY_MANAGER_ALGORITHM);
  }

  public String getClusterSupportedTrustManagerAlgorithm()
  {
    return configuration.get(TRUST_MANAGER_ALGORITHM);
  }

  public String getClusterSupportedEncryptionProtocol()
  {
    return configuration.get(ENCRYPTION_PROTOCOL);
  }

  /**
   * @return the SSL context factory given to this configuration, or null to use the configured
   *         factory class
   */
  public SSLContextFactory getSSLContextFactory()
  {
    return sslContextFactory;
  }

  public void setSSLContextFactory(SSLContextFactory aFactory)
  {
    sslContextFactory = aFactory;
  }

  /**
   * Returned as configured, untrimmed and possibly null; validate checks the value but does not
   * change it.
   */
  public String getHazelCastOpGenericThreadCnt()
  {
    return configuration.get(OP_GENERIC_THREADS);
  }

  public String getHazelCastOpThreadCnt()
  {
    return configuration.get(OP_THREADS);
  }

  public String getHazelCastIOThreadCnt()
  {
    return configuration.get(IO_THREADS);
  }

  public String getHazelCastEventThreadCnt()
  {
    return configuration.get(EVENT_THREADS);
  }

  public String getHazelCastAsyncThreadCnt()
  {
    return configuration.get(ASYNC_THREADS);
  }

  /**
   * Checks, before a provider starts, that the settings can start a cluster.
   *
   * @throws InvalidClusterConfigurationException naming the first setting that cannot be used
   */
  public void validate()
  {
    // The order decides what is reported: the protocol, then the mode, then the minimum number of
    // servers, then the thread counts, then the client address list.
    if (clusterProtocol == null)
    {
      throw new InvalidClusterConfigurationException("No cluster protocol is set");
    }
    if (clusterProviderMode == null)
    {
      throw new InvalidClusterConfigurationException("No cluster provider mode is set");
    }
    if (getMinimumNumberOfServers() < 0)
    {
      throw new InvalidClusterConfigurationException("The minimum number of servers cannot be negative: " + getMinimumNumberOfServers());
    }
    // Each count is checked together with its setting key, so the message names the exact setting
    // to correct.
    validateThreadCount(OP_GENERIC_THREADS.getKey(), getHazelCastOpGenericThreadCnt());
    validateThreadCount(OP_THREADS.getKey(), getHazelCastOpThreadCnt());
    validateThreadCount(IO_THREADS.getKey(), getHazelCastIOThreadCnt());
    validateThreadCount(EVENT_THREADS.getKey(), getHazelCastEventThreadCnt());
    validateThreadCount(ASYNC_THREADS.getKey(), getHazelCastAsyncThreadCnt());
    // Only the plain CLIENT mode needs configured or discovered addresses. AWS_CLIENT finds its
    // servers through AWS discovery and passes without them.
    if (isClientModeEnabled() && clusterProviderMode == ClusterProviderMode.CLIENT && getStaticClusterMembers().isEmpty())
    {
      throw new InvalidClusterConfigurationException("A client joins the servers of " + STATIC_MEMBERS.getKey() + ", and none is set");
    }
  }

  /**
   * Null means unset and passes; otherwise the trimmed text must parse as an int above zero. " 8 "
   * passes, "0" and "-1" fail as not positive, and "eight" and "8.5" fail as not a number, with
   * the parse error as cause.
   */
  private static void validateThreadCount(String aKey, String aValue)
  {
    if (aValue == null)
    {
      return;
    }
    try
    {
      // The exception for a count that is not positive is thrown inside the try, but it is not a
      // NumberFormatException, so the catch below does not intercept it.
      if (Integer.parseInt(aValue.trim()) <= 0)
      {
        throw new InvalidClusterConfigurationException(aKey + " must be a positive number of threads: " + aValue);
      }
    }
    catch (NumberFormatException e)
    {
      throw new InvalidClusterConfigurationException(aKey + " must be a number of threads: " + aValue, e);
    }
  }

  @Override
  public String toString()
  {
    // Reports the resolved id rather than the raw setting, so a blank id shows as Default.
    return String.format("ClusterConfiguration[protocol=%s, mode=%s, runtime=%s, name=%s, id=%s]", clusterProtocol, clusterProviderMode,
        runtime, clusterName, getClusterID());
  }
}
