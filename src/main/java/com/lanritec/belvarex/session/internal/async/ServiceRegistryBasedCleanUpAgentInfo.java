/*
 * Prunes a distributed map of AgentInfo entries whenever the service registry reports a topology
 * change. It gathers the node IDs of the active service definitions, and builds a filter that
 * matches entries whose extracted node ID is not among them, ignoring case. A
 * DistributedMapUpdater then applies this filter and a RemoveDistributedMapEntryCleaner to the map
 * fetched from the supplier at each change.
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

/**
 * The listener that removes agent info entries of nodes that are no longer active when the cluster topology changes.
 */
@VisibleForTesting
class ServiceRegistryBasedCleanUpAgentInfo implements TopologyChangedListener {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final LogHelper logger;
	private final Supplier<DistributedMap<String, AgentInfo>> mapSupplier;

	/**
	 * Both dependencies are required, so a null fails here with NullPointerException rather than
	 * at the first topology change.
	 */
	ServiceRegistryBasedCleanUpAgentInfo(LogHelper logger, Supplier<DistributedMap<String, AgentInfo>> mapSupplier) {
		this.logger = Objects.requireNonNull(logger);
		this.mapSupplier = Objects.requireNonNull(mapSupplier);
	}

	@Override
	public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
		// The old set is ignored: only the current topology decides. The map is fetched from the
		// supplier on every call rather than cached.
		new DistributedMapUpdater(createCleanupFilter(current), createEntryCleaner(), logger).accept(mapSupplier.get());
	}

	private RemoveDistributedMapEntryCleaner<AgentInfo> createEntryCleaner() {
		return new RemoveDistributedMapEntryCleaner<>(logger);
	}

	private Predicate<Map.Entry<String, AgentInfo>> createCleanupFilter(ImmutableSet<ServiceDefinition> current) {
		Set<String> currentServices = resolveActiveServicesIds(current);
		// Active IDs are computed once per event and captured by the supplier lambda. negate()
		// turns the membership test into a not-active test, so the matching entries are the ones
		// handed to the cleaner.
		return new IgnoreCaseMembershipFilter(createCleanupExtractor(), () -> currentServices).negate();
	}

	private NodeIdFromEntryExtractor<AgentInfo> createCleanupExtractor() {
		// The extractor is built with the ':' separator and 2 on each change event.
		return new NodeIdFromEntryExtractor<>(logger, ":", 2);
	}

    /**
     * Inactive definitions are dropped before the node IDs are collected, and duplicate IDs
     * collapse in the set.
     */
    private Set<String> resolveActiveServicesIds(ImmutableSet<ServiceDefinition> current) {
        return current.stream()
            .filter(new ActiveServiceDefinitionFilter())
            .map(ServiceDefinition::getNodeId)
            .collect(Collectors.toSet());
    }
}
