/*
 * Cluster membership listener that keeps the job store in step with the cluster. Only a departure
 * matters, and it clears every job the store holds for the leaving member's name.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.JobStore;

/**
 * When a member leaves the cluster, the jobs the job store holds as scheduled on it (by its node
 * id, the member's name) are cleared.
 */
public class CleanUpJobSchedulerStore implements ClusterMembershipListener {

    private final JobStore jobStore;

    public CleanUpJobSchedulerStore(JobStore jobStore) {
        this.jobStore = jobStore;
    }

    @Override
    public void onMemberJoin(ClusterMember aClusterMember) {
        // a joining member has no jobs scheduled yet
    }

    @Override
    public void onMemberDisconnect(ClusterMember aClusterMember) {
        // A member with no name, null or empty, is skipped, so the store is never asked to clear
        // jobs for a blank node id.
        if (aClusterMember.getName() != null && !aClusterMember.getName().isEmpty()) {
            jobStore.clearAllScheduledJobsOfNode(aClusterMember.getName());
        }
    }
}
