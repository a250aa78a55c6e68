/*
 * Registers two topology-change listeners with the service registry under the same service name.
 * One listener is built from the job store and the other from the cluster utilities, so both are
 * notified when that service's topology changes.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerCleanUpRegistry;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.JobStore;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.executor.jobscheduler.util.ServiceBasedCleanupClusterLevelJobs;
import com.lanritec.platform.executor.jobscheduler.util.ServiceRegistryBasedCleanUpJobScheduler;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.concurrent.ExecutorService;

public class JobSchedulerCleanUpRegistryImpl implements JobSchedulerCleanUpRegistry {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Service name that both listeners are registered under.
     */
    private static final String PEGA = "pega";

    /**
     * These three fields are set only in the constructor and read only in addListener.
     */
    private ServiceRegistry serviceRegistry;
    private JobStore jobStore;
    private ClusterUtilities cluster;

    @Inject
    public JobSchedulerCleanUpRegistryImpl(JobStore jobStore, ServiceRegistry serviceRegistry, ClusterUtilities cluster) {
        this.jobStore = jobStore;
        this.serviceRegistry = serviceRegistry;
        this.cluster = cluster;
    }

    @Override
    public void addListener(ExecutorService executorService) {
        // New listener instances are built on every call, and both are given the same executor
        // service for their callbacks.
        this.serviceRegistry.addTopologyChangedListener(PEGA, new ServiceRegistryBasedCleanUpJobScheduler(this.jobStore), executorService);
        this.serviceRegistry.addTopologyChangedListener(PEGA, new ServiceBasedCleanupClusterLevelJobs(this.cluster), executorService);
    }
}
