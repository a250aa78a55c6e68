package com.lanritec.platform.cluster;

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
   * How the cluster provider runs the node: as a server member, or as a server member on AWS.
   */
  enum ClusterProviderMode
  {
    SERVER,
    AWS_SERVER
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

  String getClusterID();

  String getTransportProtocol();

  boolean isClientModeEnabled();
}
