/*
 * On each topology change, picks the services in current that pass ActiveServiceDefinitionFilter
 * and are either missing from old or whose state differs from their old entry. Their node ids
 * become the allowed set of an IgnoreCaseMembershipFilter that reads each entry's source node id.
 * A new DistributedMapUpdater with a RemoveDistributedMapEntryCleaner is then applied to the
 * tracer map. No state is kept between events apart from the map provider and the logger.
 */
package com.lanritec.platform.executor.queueprocessor.util;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.DistributedMapProvider;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;
import com.lanritec.platform.executor.util.map.updater.cleaner.RemoveDistributedMapEntryCleaner;
import com.lanritec.platform.executor.util.map.updater.extractor.SourceNodeIdFromEntryExtractor;
import com.lanritec.platform.executor.util.map.updater.filter.ActiveServiceDefinitionFilter;
import com.lanritec.platform.executor.util.map.updater.filter.IgnoreCaseMembershipFilter;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ServiceBasedCleanupQueueProcessorTracerMapListener implements TopologyChangedListener
{

   private static final String VERSION = ModuleVersion.register("$Id:$");

   private static final LogHelper DEFAULT_LOGGER = new LogHelper("QueueProcessorTrace");

   /**
    * The provider is asked for the map on every change rather than once here, so each event works
    * on whatever map the provider returns at that moment.
    */
   private final DistributedMapProvider<IQueueProcessorTraceInfo> tracerDistributedMapProvider;

   private final LogHelper logger;

   public ServiceBasedCleanupQueueProcessorTracerMapListener(DistributedMapProvider<IQueueProcessorTraceInfo> tracerDistributedMapProvider)
   {
      this.tracerDistributedMapProvider = Objects.requireNonNull(tracerDistributedMapProvider);
      // The same logger is handed to both the updater and the cleaner, so their output shares the
      // QueueProcessorTrace category.
      this.logger = DEFAULT_LOGGER;
   }

   /**
    * New active nodes are taken and cleanup actions are delegated to {@link DistributedMapUpdater} with dedicated
    * subscribers.
    *
    * @param old     the set of nodes previously registered
    * @param current the current set of nodes registered (or unregistered)
    */
   @Override
   public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current)
   {
      Set<ServiceDefinition> newActiveServices = getNewActiveNodes(old, current);
      // Node ids are matched against entries' source node ids, so entries left by an earlier
      // session of a rejoining node are matched as well.
      Collection<String> memberIds = newActiveServices.stream()
                                                      .map(ServiceDefinition::getNodeId)
                                                      .collect(Collectors.toSet());
      Predicate<Map.Entry<String, IQueueProcessorTraceInfo>> membershipFilter = getMembershipFilter(memberIds);
      DistributedMap<String, IQueueProcessorTraceInfo> map = tracerDistributedMapProvider.get();
      // A fresh updater is built per event, so no filter or cleaner state carries over from one
      // topology change to the next.
      new DistributedMapUpdater<>(membershipFilter, new RemoveDistributedMapEntryCleaner(logger), logger).accept(map);
   }

   /**
    * Example: current holds node n1 in state B. If old holds n1 in state A, n1 is kept; if old
    * holds n1 in state B, it is dropped; if old has no n1, it is kept. If old holds several
    * definitions with the same node id, findAny may compare against any one of them.
    */
   private static Set<ServiceDefinition> getNewActiveNodes(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current)
   {
      return current.stream()
                    .filter(new ActiveServiceDefinitionFilter())
                    .filter(c -> old.stream()
                                    .filter(o -> o.getNodeId().equals(c.getNodeId()))
                                    .findAny()
                                    .map(o -> !o.getState().equals(c.getState()))
                                    .orElse(true))
                    .collect(Collectors.toSet());
   }

   /**
    * The supplier always returns the collection captured here, so the filter sees exactly the ids
    * computed for this event.
    */
   private static Predicate<Map.Entry<String, IQueueProcessorTraceInfo>> getMembershipFilter(Collection<String> memberIds)
   {
      return new IgnoreCaseMembershipFilter<>(new SourceNodeIdFromEntryExtractor<>(), () -> memberIds);
   }
}
