/*
 * Removes agent info entries belonging to a cluster member as soon as that member disconnects. The
 * member's NAME attribute becomes a one-element node list. Entries whose node id matches it,
 * ignoring case, are selected, and the cleaner removes them from the map fetched from the supplier
 * at event time.
 */
package com.lanritec.belvarex.session.internal.async;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;
import com.lanritec.platform.executor.util.map.updater.cleaner.RemoveDistributedMapEntryCleaner;
import com.lanritec.platform.executor.util.map.updater.extractor.NodeIdFromEntryExtractor;
import com.lanritec.platform.executor.util.map.updater.filter.IgnoreCaseMembershipFilter;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

@VisibleForTesting
class ClusterMembershipCleanUpAgentInfo implements ClusterMembershipListener {


    private final LogHelper logger;
    private final Supplier<DistributedMap<String, AgentInfo>> mapSupplier;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    ClusterMembershipCleanUpAgentInfo(LogHelper logger,
                                      Supplier<DistributedMap<String, AgentInfo>> mapSupplier) {
        this.logger = Objects.requireNonNull(logger);
        this.mapSupplier = Objects.requireNonNull(mapSupplier);
    }

    @Override
    public void onMemberDisconnect(ClusterMember aClusterMember) {
        new DistributedMapUpdater<>(createCleanupFilter(aClusterMember), createCleanupUpdater(), logger)
                .accept(mapSupplier.get());
    }

    /**
     * A joining member triggers no cleanup; only disconnects remove entries.
     */
    @Override
    public void onMemberJoin(ClusterMember aClusterMember) {

    }

    private Predicate<Map.Entry<String, AgentInfo>> createCleanupFilter(ClusterMember aClusterMember) {
        Collection<String> nodeID = ImmutableList.of(aClusterMember.getAttribute(ClusterMember.Attribute.NAME));
        // Unlike the service registry listener, this filter is not negated, so it selects only the
        // disconnected node's entries. For example, member name node2 matches key A:R:NODE2 and
        // leaves A:R:NODE1 in place.
        return new IgnoreCaseMembershipFilter<>(createCleanupExtractor(), () -> nodeID);
    }

    private NodeIdFromEntryExtractor<AgentInfo> createCleanupExtractor() {
        // Uses the same ':' separator and position 2 as the service registry cleanup, so both read
        // the node part of the same keys.
        return new NodeIdFromEntryExtractor<>(logger, ":", 2);
    }

    private RemoveDistributedMapEntryCleaner<AgentInfo> createCleanupUpdater() {
        return new RemoveDistributedMapEntryCleaner<>(logger);
    }
}
