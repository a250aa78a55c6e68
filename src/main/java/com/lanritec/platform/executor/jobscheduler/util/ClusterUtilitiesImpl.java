/*
 * Implements ClusterUtilities over the injected Cluster and DistributedMapController. The
 * job-state map is fetched or created by name on every call, node identity comes from the cluster
 * manager's local member, and UUIDs are resolved through a member lookup. The injected constructor
 * also keeps a ClusterProvider so that membership listeners can wait for the cluster lifecycle.
 * The other constructor leaves it null, and then listeners go straight to the cluster manager.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.cluster.internal.util.AbstractClusterComponent;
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
    /**
     * Not final because the injected constructor assigns it after delegating. Null means listeners
     * are added at once.
     */
    private ClusterProvider clusterProvider;

    @Inject
    public ClusterUtilitiesImpl(ClusterProvider clusterProvider, Cluster cluster, ServiceDiscovery serviceDiscovery,
            DistributedMapController distributedMapController) {
        // Delegating with a null logger picks the default JobScheduler logger.
        this(cluster, serviceDiscovery, distributedMapController, null);
        this.clusterProvider = clusterProvider;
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
        // Nothing is cached here, so each call asks the controller again for the map of this name.
        return distributedMapController.getOrCreateDistributedMap(JOB_INFO_MAP_NAME, ClusterLevelScheduledJobInfo.class, -1);
    }

    @Override
    public String getNodeUUID() {
        return cluster.getClusterManager().getLocalMember().getUUID().toString();
    }

    @Override
    public String getNodeIdFromUUID(String nodeUUID) {
        // A null UUID maps to no name instead of failing inside UUID.fromString.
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

    /**
     * The cluster's membership manager takes listeners once the cluster has started. The scheduler
     * adds its listeners when it is made, which can be at the node's first commit, before the node
     * joins its cluster: such a listener is added when the cluster starts (at once if it has).
     */
    @Override
    public void addMembershipListener(ClusterMembershipListener listener) {
        if (clusterProvider == null) {
            cluster.getClusterManager().addListener(listener);
            return;
        }
        // The anonymous component registers itself with the cluster lifecycle from its instance
        // initializer. Its initialize override runs the parent's initialization first and only
        // then adds the listener.
        new AbstractClusterComponent(clusterProvider.getClusterLifecycle()) {
            {
                registerComponentForClusterLifecycleEvents();
            }

            @Override
            protected void initialize() {
                super.initialize();
                cluster.getClusterManager().addListener(listener);
            }
        };
    }

    @Override
    public ClusterManager getClusterManager() {
        return cluster.getClusterManager();
    }

    ServiceDiscovery getServiceDiscovery() {
        return serviceDiscovery;
    }
}
