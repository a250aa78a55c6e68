/*
 * Service registry topology listener. On each change it works out which services became active and
 * collects their session ids. It then resets the shared cluster-job entries whose node UUID is one
 * of those ids, compared ignoring case. newActiveServices is static and is also used by
 * ServiceRegistryBasedCleanUpJobScheduler, so both react to the same set of restarted nodes.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.google.common.collect.ImmutableSet;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;
import com.lanritec.platform.executor.util.map.updater.cleaner.ResetDistributedMapEntryCleaner;
import com.lanritec.platform.executor.util.map.updater.extractor.NodeUuidFromEntryExtractor;
import com.lanritec.platform.executor.util.map.updater.filter.ActiveServiceDefinitionFilter;
import com.lanritec.platform.executor.util.map.updater.filter.IgnoreCaseMembershipFilter;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * When a node of the service comes up again (newly active, or active after another state), the
 * cluster-wide jobs its previous session was running are released: the entries of the shared job
 * map that name the node's session as the running node are reset.
 */
public class ServiceBasedCleanupClusterLevelJobs implements TopologyChangedListener {

    private final ClusterUtilities clusterUtilities;

    public ServiceBasedCleanupClusterLevelJobs(ClusterUtilities clusterUtilities) {
        this.clusterUtilities = clusterUtilities;
    }

    @Override
    public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
        // Collecting into a Set removes duplicate session ids before they are matched against the
        // node UUID of each entry.
        Collection<String> sessionIds = newActiveServices(old, current).stream()
                .map(ServiceDefinition::getSessionId)
                .collect(Collectors.toSet());
        // With no newly active service, the shared map is not touched at all.
        if (sessionIds.isEmpty()) {
            return;
        }
        new DistributedMapUpdater<ClusterLevelScheduledJobInfo>(
                new IgnoreCaseMembershipFilter<>(new NodeUuidFromEntryExtractor<>(), () -> sessionIds),
                new ResetDistributedMapEntryCleaner<>())
            .accept(clusterUtilities.getClusterLevelScheduledJobDetails());
    }

    /**
     * @return the active services that were not in the old set, or were there in another state
     */
    static Set<ServiceDefinition> newActiveServices(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
        // Old and current services are paired by node id. A current active service counts when no
        // old one has its node id, or when the old one's state differs. For example, old {n1
        // ACTIVE} and current {n1 ACTIVE, n2 ACTIVE} give {n2}. The old set is scanned once for
        // each current service.
        return current.stream()
                .filter(new ActiveServiceDefinitionFilter())
                .filter(c -> old.stream()
                        .filter(o -> o.getNodeId().equals(c.getNodeId()))
                        .findAny()
                        .map(o -> !o.getState().equals(c.getState()))
                        .orElse(true))
                .collect(Collectors.toSet());
    }
}
