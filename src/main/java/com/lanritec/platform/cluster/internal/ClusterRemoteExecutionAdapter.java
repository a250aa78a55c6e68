/*
 * Runs remote tasks on cluster members by translating between member objects and the UUIDs the
 * RemoteExecutor works with. The predicate overloads filter members, taken from the ClusterManager
 * when none are given, and pass the matches to the collection overload. That overload sends the
 * UUIDs and maps each returned future back to its member. The ApplicabilityPredicate overload and
 * isInitialized pass straight through to the RemoteExecutor.
 */
package com.lanritec.platform.cluster.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ClusterRemoteExecutionAdapter implements ClusterRemoteExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ClusterRemoteExecutor.class);

  private final RemoteExecutor remoteExecutor;
  private final ClusterManager clusterManager;

  @Inject
  public ClusterRemoteExecutionAdapter(RemoteExecutor remoteExecutor, ClusterManager clusterManager) {
    this.remoteExecutor = remoteExecutor;
    this.clusterManager = clusterManager;
  }

  @Override
  public <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, Collection<ClusterMember> nodes) {
    // For example, members A and B are sent as their two UUIDs, and the futures keyed by those
    // UUIDs come back keyed by A and B.
    return getMapOfClusterMembersFutures(remoteExecutor.execute(task, getUUIDs(nodes)), nodes);
  }

  @Override
  public <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, ClusterMember.Predicate predicate) {

    Collection<ClusterMember> allMembers = clusterManager.getClusterMembers();
    return execute(task, allMembers, predicate);
  }

  @Override
  public <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, 
    Collection<ClusterMember> allMembers, ClusterMember.Predicate predicate) {
      
    // Collecting into a set drops members that appear more than once.
    Collection<ClusterMember> membersPassingPredicateTest = allMembers.stream().filter(predicate::test).collect(Collectors.toSet());

    if (membersPassingPredicateTest.isEmpty()) {

      // When no member matches, no remote call is made and the caller gets an empty immutable map.
      oLog.error("Skip task %s execution. None of members %s match filtering criteria %s.", task, allMembers, predicate);
      return ImmutableMap.of();

    }
    else {

      oLog.debug("Execute task %s on %s.", task, membersPassingPredicateTest);
      return execute(task, membersPassingPredicateTest);
    }
  }

  @Override
  public <P extends Serializable, R extends Serializable> ResponseBucket<R> execute(Task<P, R> task, ApplicabilityPredicate
    predicate) {

    return remoteExecutor.execute(task, predicate);
  }

  @Override
  public boolean isInitialized() {

    return remoteExecutor.isInitialized();
  }

  // Maps each node to its future, skipping nodes that have none
  protected static <R extends Serializable> Map<ClusterMember, ListenableFuture<R>> getMapOfClusterMembersFutures(Map<UUID, ListenableFuture<R>> results, Collection<ClusterMember> nodes) {
    // A null argument throws NullPointerException before any lookup.
    Preconditions.checkNotNull(nodes);
    Preconditions.checkNotNull(results);
    Map<ClusterMember, ListenableFuture<R>> returnMap = new HashMap<>();

    for (ClusterMember member : nodes) {

      // A member whose UUID has no future is logged and left out. For nodes A and B with a future
      // only for A, the result holds just A.
      ListenableFuture<R> result = results.get(member.getUUID());

      if (null == result) {

        oLog.error("Missing future for %s", member);
        continue;
      }

      // putIfAbsent keeps the first entry when the collection contains an equal member twice.
      returnMap.putIfAbsent(member, results.get(member.getUUID()));
    }

    return returnMap;
  }

  protected static Collection<UUID> getUUIDs(Collection<ClusterMember> nodes) {
    Preconditions.checkNotNull(nodes);
    // Returning a set means members that share a UUID are sent once and share one future.
    return nodes.stream().map(ClusterMember::getUUID).collect(Collectors.toSet());
  }
}
