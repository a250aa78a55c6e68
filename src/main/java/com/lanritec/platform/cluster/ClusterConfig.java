/*
 * Describes how this node takes part in the cluster and checks those settings. The enums name the
 * choices, and the getters report the protocol, name, id, transport and client mode.
 * validateClusterName reconciles the configured name with the stored name, and
 * setDiscoveredClusterMembers passes in the members the node may join.
 */
package com.lanritec.platform.cluster;

import java.util.Collection;

/**
 * How this node takes part in the cluster: the clustering protocol, the cluster's name and id,
 * the transport, and whether the node joins as a client.
 */
public interface ClusterConfig
{
  String VERSION = "$Id:$";

  /**
   * The clustering technology: Hazelcast, or none when the node runs on its own.
   */
  enum ClusterProtocol
  {
    HAZELCAST,
    STANDALONE
  }

  /**
   * How the cluster provider runs the node: as a server member, as a client of a cluster of
   * servers, embedded, or the server and client forms that discover their members on AWS.
   */
  enum ClusterProviderMode
  {
    SERVER,
    AWS_SERVER,
    CLIENT,
    AWS_CLIENT,
    EMBEDDED
  }

  /**
   * Where the cluster runs: embedded in this node's process.
   */
  enum Runtime
  {
    EMBEDDED
  }

  ClusterProtocol getClusterProtocol();

  String getClusterName();

  /**
   * The cluster's id, kept apart from its name.
   */
  String getClusterID();

  /**
   * The transport protocol, given as a plain string rather than one of the enums above.
   */
  String getTransportProtocol();

  boolean isClientModeEnabled();

  /**
   * Settles the cluster's name from the name configured for this node and the name the cluster
   * stored when it was first named.
   *
   * @return the name the cluster runs under
   * @throws InvalidClusterConfigurationException when both names are given and differ
   */
  String validateClusterName(String aConfiguredName, String aStoredName);

  /**
   * The members that a discovery (the system nodes table, say) found for the cluster to join.
   */
  void setDiscoveredClusterMembers(Collection<ClusterNode> theMembers);
}
