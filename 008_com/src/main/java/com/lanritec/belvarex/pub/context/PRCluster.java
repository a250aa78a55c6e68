package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.context.PegaNode;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

/**
 * Deprecated contract for cluster membership, state and distributed services of this node.
 */
@Deprecated
public interface PRCluster {

	/**
	 * Version information for this interface.
	 */
	static final String VERSION = ModuleVersion.register("$Id: PRCluster.java 203443 2016-07-14 09:34:06Z DevUserC $");
	
	
	/**
	 * All-zero UUID, used as a marker value in place of a real UUID.
	 */
	static final UUID NULL_UUID_VALUE = UUID.fromString("00000000-0000-0000-0000-000000000000");

		/**
	 * Returns current cluster state
	 * @return cluster state
	 */
	public ClusterState getState();

	/**
	 * This method establishes the node as permanent node of the cluster
	 */
	public boolean establishNodePermanence(String deviceId, PegaNode node);
	
	/**
	 * Cluster identity and membership queries.
	 */
	public String getClusterName();

	public String getPotentialClusterMembers();

	public String getNodeInfo(String bodyToPrint);

	/**
	 * Each returns true when the check passes.
	 */
	public boolean checkMembershipConsistency();

	public boolean checkProtocolConsistency();

	/**
	 * Moves the cluster to the given state.
	 */
	public void alterState(ClusterState prstate);

	/**
	 * UUIDs of all current members, including this one.
	 */
	public List<UUID> getMemberUuids();
	
	/**
	 * Returns current cluster member UUID
	 * @return current cluster member UUID 
	 */
	public UUID getThisMembersUuid();
	
	/**
	 * Network endpoint of this member.
	 */
	public InetAddress getThisMembersAddress();

	public int getThisMembersPort();
	
	public String getClusterAddress();
	
	/**
	 * Executor that runs tasks across the cluster.
	 */
	public ClusterExecutor getDistributedExecutor();
	
	/**
	 * Return UUID for the cluster member defined by provided member key.
	 * 
	 * @param memberKey
	 * @return UUID of cluster member
	 */
	public UUID getClusterId(String memberKey);
	
	/**
	 * Stops this member's cluster services.
	 */
	public void shutdown();
	
	/**
	 * Get true value if cluster address can be retrieved and is valid.
	 * @return true value if cluster address can be retrieved and is valid.
	 */
	public boolean hasValidClusterAddress();

	/**
	 * Gives access to distributed maps; see PRDistributedObjectManager.
	 */
	public PRDistributedObjectManager getDistributedObjectManager();
	
	/**
	 * True if initial synchronization of distributed maps is over, false otherwise.
	 * 
	 */
	public boolean isInitialized();
	
	/**
	 * Sets flag that is interpreted by isInitialized() method. 
	 */
	public void setInitialized(boolean initialized);
	
	/**
	 * Gets information about all cluster members
	 * @return List of PRNodeInfo instances
	 */
	public List<PRNodeInfo> getMembersInfo();
	
	/**
	 * Method returns cluster nodeId using UUID
	 */
	public String getNodeIdFromUUID(String uuid);
	/**
	 * getMaxInactiveMinutes
	 * @return double
	 */
	public double getMaxInactiveMinutes() ;
	
	/**
	 * getNodeClassification
	 * @return NodeClassification of this node
	 */
	public NodeClassification getNodeClassification();

	/**
	 * Getter for atomic sequence
	 * @return PRDistributedAtomicSequence
	 */
	public PRDistributedAtomicSequence getAtomicSequence();
	
	/**
	 * Name of the cluster protocol in use.
	 */
	public String getClusterProtocol();

	/**
	 * This method sets cluster node's state.
	 */
	public void setNodeClusterState();
}
