/*
 * Service registry listener that, for each service newActiveServices reports, clears the job
 * store's scheduled jobs of that node. It relies on the same pairing by node id and state change
 * as the reset of cluster-wide jobs.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.google.common.collect.ImmutableSet;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.JobStore;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;

/**
 * When a node of the service comes up again, the jobs the job store still holds as scheduled on
 * the node's previous run are cleared; the node schedules its jobs anew.
 */
public class ServiceRegistryBasedCleanUpJobScheduler implements TopologyChangedListener {

    private final JobStore jobStore;

    public ServiceRegistryBasedCleanUpJobScheduler(JobStore jobStore) {
        this.jobStore = jobStore;
    }

    @Override
    public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
        for (ServiceDefinition restarted : ServiceBasedCleanupClusterLevelJobs.newActiveServices(old, current)) {
            // Jobs are cleared by node id, the same key the membership listener passes to the job
            // store, rather than by session id.
            jobStore.clearAllScheduledJobsOfNode(restarted.getNodeId());
        }
    }
}
