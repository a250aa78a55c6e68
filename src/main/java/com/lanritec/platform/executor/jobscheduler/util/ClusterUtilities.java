/*
 * Interface through which the job scheduler reaches the cluster: the shared job-state map, the
 * local node's UUID, the lookup of a member name from a UUID, and membership listeners.
 * Implementations decide when a listener actually starts receiving events.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.datagrid.map.DistributedMap;

/**
 * What the job scheduler needs of the cluster: the distributed map in which the nodes share the
 * state of each cluster-wide job, this node's identity, and the members' comings and goings.
 */
public interface ClusterUtilities {

    /**
     * @return the map of job id to the cluster's state of that job
     */
    DistributedMap<String, ClusterLevelScheduledJobInfo> getClusterLevelScheduledJobDetails();

    /**
     * @return the UUID of this node's cluster member
     */
    String getNodeUUID();

    /**
     * @return the node id (member name) of the member of that UUID, or null when none is known
     */
    String getNodeIdFromUUID(String nodeUUID);

    /**
     * The listener is told of members joining and disconnecting.
     */
    void addMembershipListener(ClusterMembershipListener listener);

    ClusterManager getClusterManager();
}
