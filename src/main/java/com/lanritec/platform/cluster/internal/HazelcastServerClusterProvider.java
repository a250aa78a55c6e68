/*
 * Builds a Hazelcast member configuration from the cluster settings, starts the member, and then
 * registers the node in membership tracking. createConfig calls getGroupName and configureJoin,
 * and the AWS subclass overrides configureJoin. The UUID and member info come from the started
 * member through mHzCluster, so initializeMembershipListener depends on the instance having been
 * created first.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.cluster.internal.util.HazelcastMembershipManager;
import com.lanritec.platform.diagnostic.Diagnostic;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Runs this node as a Hazelcast member of the cluster. The members find each other over TCP/IP at
 * the configured (and discovered) member addresses; the cluster's group is its name, or its id
 * while it has no name yet. The member publishes its node name as a member attribute and in the
 * alias map.
 */
public class HazelcastServerClusterProvider extends AbstractHazelcastClusterProvider
{
  /** The member attribute that carries the node name (read by ClusterConstants.Function.name). */
  static final String NODE_NAME_ATTRIBUTE = "pega/node/name";

  private final ClusterAlertEvent clusterAlertEvent;

  @Inject
  public HazelcastServerClusterProvider(Diagnostic aDiagnostic, ClusterAlertEvent aClusterAlertEvent)
  {
    super(aDiagnostic);
    clusterAlertEvent = aClusterAlertEvent;
  }

  @Override
  protected HazelcastInstance configureAndCreateHazelcastInstance()
  {
    return Hazelcast.newHazelcastInstance(createConfig());
  }

  /**
   * @return the member configuration: group, network and join, encryption, thread counts, maps
   *         and the node name attribute
   */
  protected Config createConfig()
  {
    Config config = new Config();
    config.getGroupConfig().setName(getGroupName());
    NetworkConfig network = config.getNetworkConfig();
    // Port auto-increment lets a second member start on the same host: with port 5701 taken,
    // Hazelcast tries 5702 and onward.
    network.setPort(clusterConfig.getPort()).setPortAutoIncrement(true);
    configureJoin(network.getJoin());
    if (clusterConfig.isEncryptionEnabled())
    {
      network.setSSLConfig(configureSslContext());
    }
    configureHZThreadCounts(config);
    configureMapCategories(config);
    // The attribute is set only for a non-empty name, so an unnamed member carries no node name
    // attribute.
    if (mLocalMemberName != null && !mLocalMemberName.isEmpty())
    {
      config.getMemberAttributeConfig().setStringAttribute(NODE_NAME_ATTRIBUTE, mLocalMemberName);
    }
    return config;
  }

  /**
   * TCP/IP join with the configured and discovered members; multicast is not used.
   */
  protected void configureJoin(JoinConfig join)
  {
    join.getMulticastConfig().setEnabled(false);
    join.getAwsConfig().setEnabled(false);
    // With an empty list, TCP/IP join is still enabled but has no addresses to contact.
    Collection<String> members = getPotentialClusterMembers();
    join.getTcpIpConfig().setEnabled(true);
    for (String member : members)
    {
      join.getTcpIpConfig().addMember(member);
    }
  }

  protected String getGroupName()
  {
    String name = clusterConfig.getClusterName();
    // The name comes first and the id is the fallback, so with no name and the id "Default" the
    // group is "Default"; the client provider uses the same rule.
    return name == null || name.isEmpty() ? clusterConfig.getClusterID() : name;
  }

  @Override
  protected UUID getUUID()
  {
    return UUID.fromString(mHzCluster.getCluster().getLocalMember().getUuid());
  }

  @Override
  protected ClusterMemberInfo getClusterMemberInfo(UUID nodeLocalUid)
  {
    Member local = mHzCluster.getCluster().getLocalMember();
    InetSocketAddress address = local.getSocketAddress();
    // Unlike the client provider, this uses the socket address without a null check, and the
    // lite-member flag comes from Hazelcast.
    return new ClusterMemberInfo(nodeLocalUid, mLocalMemberName, address.getAddress(), address.getPort(), local.isLiteMember());
  }

  @Override
  protected boolean initializeMembershipListener()
  {
    mLocalMemberInfo = getClusterMemberInfo(getUUID());
    mLocalMemberInfo.setActiveState(true);
    mClusterMembershipManager = new HazelcastMembershipManager(this, mLocalMemberInfo, mHzCluster, mClusterMemberAliasCache,
        clusterAlertEvent);
    // Only a named member is put in the alias cache and registered; an unnamed member skips both
    // steps.
    if (mLocalMemberName != null && !mLocalMemberName.isEmpty())
    {
      // The alias goes into the cache, keyed by the member's UUID, before registerLocalNode runs.
      mClusterMemberAliasCache.put(mLocalMemberInfo.getUUID(), mLocalMemberName);
      registerLocalNode();
    }
    return true;
  }
}
