package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.UUID;

import javax.inject.Inject;

/**
 * The job scheduler's view of the cluster, through the cluster manager and the distributed maps.
 * The cluster-wide job states are kept in the map "default", which the job scheduler management
 * reads as well.
 */
public class ClusterUtilitiesImpl implements ClusterUtilities {

    static final String JOB_INFO_MAP_NAME = "default";

    private final Cluster cluster;
    private final ServiceDiscovery serviceDiscovery;
    private final DistributedMapController distributedMapController;
    private final LogHelper logger;

    @Inject
    public ClusterUtilitiesImpl(Cluster cluster, ServiceDiscovery serviceDiscovery, DistributedMapController distributedMapController) {
        this(cluster, serviceDiscovery, distributedMapController, null);
    }

    /**
     * @param logger where to log; null for the job scheduler's logger
     */
    public ClusterUtilitiesImpl(Cluster cluster, ServiceDiscovery serviceDiscovery, DistributedMapController distributedMapController,
            LogHelper logger) {
        this.cluster = cluster;
        this.serviceDiscovery = serviceDiscovery;
        this.distributedMapController = distributedMapController;
        this.logger = logger != null ? logger : new LogHelper("JobScheduler");
    }

    @SuppressWarnings("unchecked")
    @Override
    public DistributedMap<String, ClusterLevelScheduledJobInfo> getClusterLevelScheduledJobDetails() {
        return distributedMapController.getOrCreateDistributedMap(JOB_INFO_MAP_NAME, ClusterLevelScheduledJobInfo.class, -1);
    }

    @Override
    public String getNodeUUID() {
        return cluster.getClusterManager().getLocalMember().getUUID().toString();
    }

    @Override
    public String getNodeIdFromUUID(String nodeUUID) {
        if (nodeUUID == null) {
            return null;
        }
        try {
            ClusterMember member = cluster.getClusterManager().getMemberByUUID(UUID.fromString(nodeUUID));
            return member == null ? null : member.getName();
        } catch (IllegalArgumentException e) {
            logger.warn("Not a cluster member UUID: " + nodeUUID);
            return null;
        }
    }

    @Override
    public void addMembershipListener(ClusterMembershipListener listener) {
        cluster.getClusterManager().addListener(listener);
    }

    @Override
    public ClusterManager getClusterManager() {
        return cluster.getClusterManager();
    }

    ServiceDiscovery getServiceDiscovery() {
        return serviceDiscovery;
    }
}
