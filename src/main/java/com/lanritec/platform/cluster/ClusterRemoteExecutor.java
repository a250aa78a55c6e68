/*
 * Defines how tasks reach cluster members. Three execute overloads pick members by a given
 * collection, by a predicate over the whole cluster, or by a predicate over a given collection.
 * They return a map from each chosen member to a Guava ListenableFuture, so callers can attach
 * callbacks instead of blocking. The fourth overload selects nodes with an ApplicabilityPredicate
 * and gathers their results in a ResponseBucket. isInitialized tells whether tasks can be run yet.
 */
package com.lanritec.platform.cluster;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Runs tasks on members of the cluster and hands back, per member, the future of its result.
 */
public interface ClusterRemoteExecutor
{
  String VERSION = "$Id:$";

  /**
   * Runs the task on each of the given members.
   */
  <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, Collection<ClusterMember> nodes);

  /**
   * Runs the task on the members of the cluster that the predicate accepts.
   */
  <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, ClusterMember.Predicate predicate);

  /**
   * Runs the task on those of the given members that the predicate accepts.
   */
  <P extends Serializable, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> execute(Task<P, R> task, Collection<ClusterMember> allMembers, ClusterMember.Predicate predicate);

  /**
   * Runs the task on every node the predicate finds applicable and collects the responses.
   */
  <P extends Serializable, R extends Serializable> ResponseBucket<R> execute(Task<P, R> task, ApplicabilityPredicate predicate);

  /**
   * Whether the executor is ready to run tasks.
   */
  boolean isInitialized();
}
