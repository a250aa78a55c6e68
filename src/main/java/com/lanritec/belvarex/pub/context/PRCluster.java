package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.presence.PresenceDataGrid;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
* The PRCluster class manages the state of the cluster environment.
**/
@Deprecated
public interface PRCluster 
{
  /**
  * The copyright message.
  **/
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  
  /**
  * The version of the interface.
  **/
  public static final String VERSION = ModuleVersion.register("$Id: PRCluster.java 0 2019-10-10 14:59:53Z - $");

  /**
   * All-zero UUID, used as a non-null marker for "no UUID". Comparing against it avoids passing
   * null around.
   */
  public static final UUID NULL_UUID_VALUE =
    UUID.fromString("00000000-0000-0000-0000-000000000000");
  
  /**
   * Retrieves the current cluster state
   * @return ClusterState cluster state information object
   */
  public ClusterState getState();
  
  /**
   * Establishes the permanence of the given node.
   * @param nodeName node ID to create node correlation ID from
   * @param nodeReliability the node the permanence is established for
   * @return success of external node permanence persist registration.
   */
  public boolean establishNodePermanence(String nodeName, PegaNode nodeReliability);
  
  /**
   * Get name of the cluster membership group
   * @return cluster name
   */
  public String getClusterName();
  
  /**
   * Returns the potential cluster members as a single string.
   */
  public String getPotentialClusterMembers();
  
  /**
   * Returns descriptive information about the named node as a string.
   */
  public String getNodeInfo(String aNodeName);
  
  /**
   * Show health of the membership cluster.  Verifies that all members can be pinged on
   * the network and agree on cluster membership.
   * @return success of membership ping test.
   */
  public boolean checkMembershipConsistency();
  
  /**
   * Show health of the protocol cluster.  Verifies that all members of the cluster are
   * communicating over the same port and cluster protocol.
   * @return success of protocol consistency test.
   */
  public boolean checkProtocolConsistency();
  
  /**
   * Alters the cluster state
   * @param aClusterState
   */
  public void alterState(ClusterState aClusterState);
  
  /**
   * Gets a list of active member UUIDs
   * @return all active member UUIDs
   */
  public List<UUID> getMemberUuids();
  
  /**
   * Gets the UUID of the current running cluster member
   * @return the UUID of this cluster member
   */
  public UUID getThisMembersUuid();
  
  /**
   * Get the InetAddress the current running cluster member
   * @return the InetAddress of this cluster member
   */
  public InetAddress getThisMembersAddress();
  
  /**
   * Get the cluster port the current running cluster member
   * @return the port of this cluster member
   */
  public int getThisMembersPort();
  
  /**
   * Get the cluster address in string format
   * @return the cluster address
   */
  public String getClusterAddress();
  
  /**
   * Gets the cluster executor object, configured to run distributed messages to appropriate cluster node locales.
   * @return Java Executor for running distributed messages.
   */
  public ClusterExecutor getDistributedExecutor();
  
  /**
   * Gets the cluster id that is unique for given BelvaRex cluster
   * @return the cluster ID for the given cluster name.
   */
  public UUID getClusterId(String clusterName);
  
  /**
   * Shutdown the cluster transport, and be ready to join again
   */
  public void shutdown();
  
  /**
   * Determine whether or not the cluster has a valid address.
   * @return boolean indicates whether or not the cluster has a valid address.
   */
  public boolean hasValidClusterAddress();
  
  /**
   * Sends the given pulse messages to the cluster in one broadcast.
   */
  public void broadcastSystemPulse(Collection<PRPulseMessage> aPulseMessages);
  
  /**
   * Returns the manager for distributed maps.
   */
  public PRDistributedObjectManager getDistributedObjectManager();
  
  /**
   * Returns the manager for distributed topics.
   */
  public PRDistributedMessageManager getDistributedMessageManager();
  
  /**
   * Returns the presence data grid used by this cluster.
   */
  public PresenceDataGrid getPresenceDataGrid();
  
  /**
   * Returns the provider of system pulses.
   */
  public IPulseProvider getPulseProvider();
  
  /**
   * Reports whether the cluster has been marked initialized through setInitialized.
   */
  public boolean isInitialized();
  
  /**
   * Sets the flag that isInitialized reports. The flag is set from outside the cluster object.
   */
  public void setInitialized(boolean aInitialized);
  
  /**
   * Returns address and node id information for each cluster member.
   */
  public List<PRNodeInfo> getMembersInfo();
  
  /**
   * Maps a member UUID, given in string form, to its node id.
   */
  public String getNodeIdFromUUID(String nodeUUID);

  /**
   * Returns the inactivity limit in minutes, as a double so it can hold fractional minutes.
   */
  public double getMaxInactiveMinutes();
  
  /**
   * Returns the classification of the local cluster node.
   * @return node classification of this node.
   */
  public NodeClassification getNodeClassification();
  
  /**
   * Provides distributed atomic sequence functions
   * @return distributed atomic sequence functions
   */
  PRDistributedAtomicSequence getAtomicSequence();

  /**
   * returns the clustering protocol of the cluster service provider enabled in this
   * pega runtime
   */
  String getClusterProtocol();

  /**
   * This method sets cluster node's state.
   */
  public void setNodeClusterState();
}
