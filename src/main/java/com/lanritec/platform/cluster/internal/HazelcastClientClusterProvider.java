/*
 * Builds a Hazelcast client configuration from the cluster settings, starts the client, and then
 * wires the node into membership tracking. configureAndCreateHazelcastInstance builds the config
 * through createClientConfig and configureServerDiscovery, and the AWS subclass overrides the
 * latter. The remaining overrides read the started client's local endpoint through mHzCluster, so
 * they depend on the instance having been created and stored there first.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.core.HazelcastInstance;
import com.lanritec.platform.cluster.InvalidClusterConfigurationException;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.cluster.internal.util.HazelcastMembershipManager;
import com.lanritec.platform.diagnostic.Diagnostic;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Runs this node as a Hazelcast client of a cluster of server members, which it reaches at the
 * configured member addresses. The node takes part in the membership as a client member.
 */
public class HazelcastClientClusterProvider extends AbstractHazelcastClusterProvider
{
  private final ClusterAlertEvent clusterAlertEvent;

  @Inject
  public HazelcastClientClusterProvider(Diagnostic aDiagnostic, ClusterAlertEvent aClusterAlertEvent)
  {
    super(aDiagnostic);
    clusterAlertEvent = aClusterAlertEvent;
  }

  @Override
  protected HazelcastInstance configureAndCreateHazelcastInstance()
  {
    return HazelcastClient.newHazelcastClient(createClientConfig());
  }

  protected ClientConfig createClientConfig()
  {
    ClientConfig config = new ClientConfig();
    String name = clusterConfig.getClusterName();
    // Uses the same rule as the server provider's group name, so a client lands in the group its
    // servers form: the name when it is set, otherwise the cluster id.
    config.getGroupConfig().setName(name == null || name.isEmpty() ? clusterConfig.getClusterID() : name);
    ClientNetworkConfig network = config.getNetworkConfig();
    // A missing server list throws here, before any SSL setup.
    configureServerDiscovery(network);
    if (clusterConfig.isEncryptionEnabled())
    {
      network.setSSLConfig(configureSslContext());
    }
    return config;
  }

  /**
   * The client connects to the configured server addresses.
   */
  protected void configureServerDiscovery(ClientNetworkConfig network)
  {
    Collection<String> servers = getPotentialClusterMembers();
    if (servers.isEmpty())
    {
      // Fails early, since a client without addresses has no servers to connect to.
      throw new InvalidClusterConfigurationException("A cluster client needs the addresses of the cluster's servers");
    }
    for (String server : servers)
    {
      network.addAddress(server);
    }
  }

  @Override
  protected UUID getUUID()
  {
    return UUID.fromString(mHzCluster.getLocalEndpoint().getUuid());
  }

  @Override
  protected ClusterMemberInfo getClusterMemberInfo(UUID nodeLocalUid)
  {
    // The endpoint's socket address may be null; in that case the node's own mLocalAddress is
    // used, with port 0.
    InetSocketAddress address = (InetSocketAddress) mHzCluster.getLocalEndpoint().getSocketAddress();
    // Passes true in the position where the server provider passes whether its member is a lite
    // member.
    return new ClusterMemberInfo(nodeLocalUid, mLocalMemberName, address == null ? mLocalAddress : address.getAddress(),
        address == null ? 0 : address.getPort(), true);
  }

  @Override
  protected boolean initializeMembershipListener()
  {
    // Builds the local member entry from the started client and marks it active before the
    // membership manager receives it.
    mLocalMemberInfo = getClusterMemberInfo(getUUID());
    mLocalMemberInfo.setActiveState(true);
    mClusterMembershipManager = new HazelcastMembershipManager(this, mLocalMemberInfo, mHzCluster, mClusterMemberAliasCache,
        clusterAlertEvent);
    // A client is no cluster member: it publishes no alias, since the members take the alias
    // events as coming from the member that stored them.
    return true;
  }
}
