package com.lanritec.decision.vbd.node;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

/**
 * Provides information on cluster status
 * <p/>
 * It also provides access to {@link ClusterRemoteExecutor} and {@link InetAddress} when available
 *
 */
public interface VBDTopology {

    /**
     * @return {@link InetAddress} of the first address of {@link Cluster} local {@link Node}.
     */
    InetAddress getLocalInetAddress();


    /**
     * @return {@link ClusterMember} {@link UUID} for the the local {@link Node}
     */
    UUID getLocalPrpcMemberUuid();


    /**
     * @return {@link Node} {@link UUID} {@link String} representation of the the local {@link Node}.
     */
    String getLocalPrpcId();


    /**
     * @return a List of all known VBD nodes, each represented by {@link VBDNodeInfo}.
     *         Empty if offline.
     */
    List<VBDNodeInfo> getVBDNodes();


    /**
     * @return a List of {@link VBDNodeInfo} to only VBD enabled {@link Cluster} Nodes
     */
    List<VBDNodeInfo> getFunctionalVBDNodes();


    /**
     * @return {@link ClusterRemoteExecutor} or null if cluster is not up
     */
    ClusterRemoteExecutor getDistributedExecutor();


    /**
     * @return If the cluster is up and usable
     */
    boolean isClusterUp();


    /**
     * @param prpcId a {@link UUID} of the PRPC {@link Node}
     * @return the {@link ClusterMember} object or null if the node does not belong to the cluster
     */
    ClusterMember getClusterMember(UUID prpcId);


    /**
     * Log toplogy
     * @return toplogy log output
     */
    String logTopology();

}
