/*
 * Cluster membership listener that acts when a member leaves. It runs a DistributedMapUpdater over
 * the shared map of cluster-wide job states, filtering entries by the node UUID they hold and
 * resetting the matches, so that no claim stays pinned to the departed node.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;
import com.lanritec.platform.executor.util.map.updater.cleaner.ResetDistributedMapEntryCleaner;
import com.lanritec.platform.executor.util.map.updater.extractor.NodeUuidFromEntryExtractor;
import com.lanritec.platform.executor.util.map.updater.filter.IgnoreCaseMembershipFilter;

import java.util.Collections;

/**
 * When a member leaves the cluster, the cluster-wide jobs it was running are released, so that
 * another node runs them when they are next due.
 */
public class CleanupClusterLevelSchedulers implements ClusterMembershipListener {

    private final ClusterUtilities clusterUtilities;

    public CleanupClusterLevelSchedulers(ClusterUtilities clusterUtilities) {
        this.clusterUtilities = clusterUtilities;
    }

    @Override
    public void onMemberJoin(ClusterMember aClusterMember) {
        // a joining member holds no job yet
    }

    @Override
    public void onMemberDisconnect(ClusterMember aClusterMember) {
        // The UUID is turned into a string because the job entries keep the running node's UUID as
        // a string, and the filter compares them ignoring case.
        String leavingUUID = aClusterMember.getUUID().toString();
        // A new updater is built for each event, and its supplier gives a one-element set, so only
        // entries of this member are touched.
        new DistributedMapUpdater<ClusterLevelScheduledJobInfo>(
                new IgnoreCaseMembershipFilter<>(new NodeUuidFromEntryExtractor<>(), () -> Collections.singleton(leavingUUID)),
                new ResetDistributedMapEntryCleaner<>())
            .accept(clusterUtilities.getClusterLevelScheduledJobDetails());
    }
}
