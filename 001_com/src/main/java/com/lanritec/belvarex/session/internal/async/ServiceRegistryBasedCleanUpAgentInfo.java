/*
 * Removes agent info entries from the distributed map when their node no longer backs an active
 * service, each time the service registry topology changes. Each change builds a fresh filter from
 * the current services and pairs it with a cleaner that removes matching entries. Both are applied
 * to the map that the supplier returns at that moment.
 */
package com.lanritec.belvarex.session.internal.async;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;
import com.lanritec.platform.executor.util.map.updater.cleaner.RemoveDistributedMapEntryCleaner;
import com.lanritec.platform.executor.util.map.updater.extractor.NodeIdFromEntryExtractor;
import com.lanritec.platform.executor.util.map.updater.filter.ActiveServiceDefinitionFilter;
import com.lanritec.platform.executor.util.map.updater.filter.IgnoreCaseMembershipFilter;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@VisibleForTesting
class ServiceRegistryBasedCleanUpAgentInfo implements TopologyChangedListener {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final LogHelper logger;
    private final Supplier<DistributedMap<String, AgentInfo>> mapSupplier;

    ServiceRegistryBasedCleanUpAgentInfo(LogHelper logger,
                                         Supplier<DistributedMap<String, AgentInfo>> mapSupplier) {
        this.logger = Objects.requireNonNull(logger);
        this.mapSupplier = Objects.requireNonNull(mapSupplier);
    }

    @Override
    public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
        new DistributedMapUpdater<>(createCleanupFilter(current), createEntryCleaner(), logger)
                .accept(mapSupplier.get());
    }

    private RemoveDistributedMapEntryCleaner<AgentInfo> createEntryCleaner() {
        return new RemoveDistributedMapEntryCleaner<>(logger);
    }

    private Predicate<Map.Entry<String, AgentInfo>> createCleanupFilter(ImmutableSet<ServiceDefinition> present) {
        Set<String> currentServices = resolveActiveServicesIds(present);
        // Negated so it selects entries whose node id is absent from the active set. Names are
        // compared ignoring case, which matters because AgentInfoManager upper-cases its keys. For
        // example, active node id node1 keeps key AGENT:RULES:NODE1, while AGENT:RULES:NODE9 is
        // removed.
        return new IgnoreCaseMembershipFilter<>(createCleanupExtractor(),
                () -> currentServices).negate();
    }

    private NodeIdFromEntryExtractor<AgentInfo> createCleanupExtractor() {
        // Configured with the ':' separator and position 2, which lines up with the node part of
        // the agent:ruleset:node keys.
        return new NodeIdFromEntryExtractor<>(logger, ":", 2);
    }

    private Set<String> resolveActiveServicesIds(ImmutableSet<ServiceDefinition> current) {
        // Services rejected by ActiveServiceDefinitionFilter add no node id, so entries for their
        // nodes are removed.
        return current.stream()
                .filter(new ActiveServiceDefinitionFilter())
                .map(ServiceDefinition::getNodeId)
                .collect(Collectors.toSet());
    }
}
