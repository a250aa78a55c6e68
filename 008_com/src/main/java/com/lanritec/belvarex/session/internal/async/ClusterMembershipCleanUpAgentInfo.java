/*
 * Removes entries from a distributed map of agent info when a cluster member disconnects. On each
 * disconnect it builds a fresh DistributedMapUpdater and applies it to the map fetched from the
 * supplier at that moment. The updater pairs a membership filter with a cleaner that removes
 * entries. The filter compares a node ID extracted from each entry against the departing member's
 * name. Member joins trigger no work.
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
class ClusterMembershipCleanUpAgentInfo implements ClusterMembershipListener
{
  private static final String VERSION = ModuleVersion
    .register("$Id:$");

  private final LogHelper logger;
  /**
   * Called once per disconnect event, so the map is looked up when the event arrives rather than
   * captured at construction.
   */
  private final Supplier<DistributedMap<String, AgentInfo>> mapSupplier;

  ClusterMembershipCleanUpAgentInfo(LogHelper logger,
    Supplier<DistributedMap<String, AgentInfo>> mapSupplier)
  {
    // Null arguments fail here at construction rather than later inside a membership callback.
    this.logger = Objects.requireNonNull(logger);
    this.mapSupplier = Objects.requireNonNull(mapSupplier);
  }

  // Notifies node is down
  @Override
  public void onMemberDisconnect(ClusterMember aClusterMember)
  {
    // Each event gets its own filter, extractor and cleaner, so no state carries over between
    // disconnects.
    new DistributedMapUpdater<String, AgentInfo>(
      createCleanupFilter(aClusterMember),
      createCleanupUpdater(), logger)
        .accept(mapSupplier.get());
  }

  @Override
  public void onMemberJoin(ClusterMember aClusterMember)
  {
    // No cleanup required for new member join
    return;
  }

  // Prepares filter with predicate to remove ownerId for NodeId which is reported
  // down
  private Predicate<Map.Entry<String, AgentInfo>> createCleanupFilter(
    ClusterMember aClusterMember)
  {
    // Holds just the NAME attribute of the disconnected member; Guava's ImmutableList.of rejects a
    // null element, so a member without a name fails here.
    Collection<String> nodeID = ImmutableList
      .of(aClusterMember.getAttribute(ClusterMember.Attribute.NAME));
    // The supplier always returns the same one-element collection captured above.
    return new IgnoreCaseMembershipFilter<AgentInfo>(
      createCleanupExtractor(), () -> nodeID);
  }

  // Logic for extracting owned nodeid from each entry of distributed map
  private NodeIdFromEntryExtractor<AgentInfo> createCleanupExtractor()
  {
    return new NodeIdFromEntryExtractor<AgentInfo>(logger, ":", 2);
  }

  // Actual cleanup of the distributed map
  private RemoveDistributedMapEntryCleaner<AgentInfo> createCleanupUpdater()
  {
    return new RemoveDistributedMapEntryCleaner<AgentInfo>(logger);
  }
}
