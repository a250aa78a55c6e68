/*
 * Runs system-operations job classes on cluster members through a ClusterRemoteExecutor and turns
 * what the members return into ResultFromOneNode values. Most paths ask service discovery for the
 * members of one service and narrow them with a name predicate: one node, a set of nodes, or every
 * member. One path instead hands an ApplicabilityPredicate to the executor and drains the
 * ResponseBucket it gets back, blocking as it goes. When several nodes run a job, they share a
 * single deadline of jobTimeoutInSeconds, and anything still pending at that deadline is cancelled
 * and reported as FAIL. Single-node failures are logged and then raised as
 * SystemOperationsException.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.predicate.AllMembersPredicate;
import com.lanritec.platform.cluster.predicate.MemberByNamePredicate;
import com.lanritec.platform.cluster.predicate.MembersByNamePredicate;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.Task;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;

/**
 * An implementation of the {@link SystemOperationsDistributedExecutor} interface.
 * <p/>
 */
class SystemOperationsDistributedExecutorImpl implements SystemOperationsDistributedExecutor {
  /**
   * Format template with three placeholders: the job class name, a description of the target
   * nodes, and the job input.
   */
  private static final String DEBUG_MESSAGE = "Executing %s on node(s) %s with input %s";
  /** The {@link LogHelper} for this class. */
  private static final LogHelper O_LOG = new LogHelper(SystemOperationsDistributedExecutorImpl.class);
  /**
   * Service name given to service discovery. Only members registered under it are offered to the
   * remote executor as candidates.
   */
  private static final String PEGA_SERVICE = "pega";  // Member's service to filter
  /** Remote executor used to run the jobs on cluster members */
  private final ClusterRemoteExecutor remoteExecutor;
  /** the job timeout in seconds */
  private final int jobTimeoutInSeconds;
  /**
   * Source of the candidate member list for every name-filtered execution.
   */
  private final ServiceDiscovery serviceDiscovery;

  /**
   * A positive jobTimeoutInSeconds wins; zero or a negative value falls back to timeOutFromDSS
   * without further checks. For example, (0, 30) gives 30 and (45, 30) gives 45.
   */
  @Inject
  SystemOperationsDistributedExecutorImpl(int jobTimeoutInSeconds, int timeOutFromDSS, @NotNull ClusterRemoteExecutor remoteExecutor, @NotNull ServiceDiscovery serviceDiscovery) {
    this.remoteExecutor = Objects.requireNonNull(remoteExecutor, "remoteExecutor cannot be null");
    this.serviceDiscovery  =  Objects.requireNonNull(serviceDiscovery, "serviceDiscovery cannot ne null");
    this.jobTimeoutInSeconds = jobTimeoutInSeconds > 0 ? jobTimeoutInSeconds  : timeOutFromDSS;
  }

  /**
   * Always throws, so this constructor can never produce an instance.
   */
  @Deprecated
  SystemOperationsDistributedExecutorImpl(PRCluster aCluster) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T extends SystemOperationsJobInput, R extends Serializable> ResultFromOneNode<R> executeOnOneNodeInCluster(
    final Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
    final T aJobInput, final String  aNodeId) {
    O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), aNodeId, aJobInput);

    // This throws SystemOperationsException unless exactly one member matched the node id. The
    // following call then blocks for up to jobTimeoutInSeconds waiting for that node's answer.
    ListenableFuture<R> future = submitJobOnOneNode(aJobClass, aJobInput, aNodeId);
    return createResultFromOneFutureObject(future);
  }

  @Override
  public <T extends SystemOperationsJobInput, R extends Serializable> ResultFromOneNode<R> executeOnOneNodeBasedOnRequestorId(
    final Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
    final T aJobInput, final ApplicabilityPredicate tester) {
    O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), "based on predicate", aJobInput);

    // The submit call throws when no non-null result arrives, so createResult receives a non-null
    // value here and reports SUCCESS.
    R result = submitJobOnOneNodeBasedOnRequestorId(aJobClass, aJobInput, tester);
    return createResult(result);
  }

  @Override
  public <T extends SystemOperationsJobInput, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnAllNodesInCluster(
    final Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
    final T aJobInput) {
    O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), "all", aJobInput);

    Map<ClusterMember, ListenableFuture<R>> futures =
      remoteExecutor.execute(new PRPCTask(aJobClass.getName(), aJobInput), getAllMembers(), new AllMembersPredicate());
    O_LOG.debug("Got future objects from all nodes for %s", aJobClass.getName());

    // A null map from the executor becomes SystemOperationsException. Otherwise the futures are
    // harvested under one shared deadline.
    return Optional.ofNullable(futures)
      .map(this::getResultsFromFutureObjects)
      .orElseThrow(() -> new SystemOperationsException("execution of job failed"));
  }

  @Override
  public <T extends SystemOperationsJobInput, R extends Serializable> ListenableFuture<R> submitJobOnOneNode(
    final Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
    final T aJobInput, final String aNodeId) {
    Task<T, R> jobTask = new PRPCTask<>(aJobClass.getName(), aJobInput);
    Map<ClusterMember, ListenableFuture<R>> executionResult = Maps.newHashMap();
    String nodeID = aNodeId.toLowerCase(); //node names are L Case

    // A rejection by the executor is logged and turned into SystemOperationsException, so callers
    // see a single exception type.
    try {
      executionResult.putAll(executeTask(nodeID, jobTask));
    } catch (RejectedExecutionException e) {
      O_LOG.error(e, "Caught RejectedExecutionException trying to execute: %s", jobTask.getClassName());
      throwSystemOperationsException(e.getMessage());
    }

    // Zero matches (an unknown or absent node) and more than one match both fail here, and the
    // message includes the map that was actually returned.
    if (executionResult.size() != 1) {
      throwSystemOperationsException(String.format("Unable to execute job on %s. Results %s.", nodeID, executionResult));
    }

    // Guava's adapter returns the future unchanged if it is already listenable; otherwise it uses
    // a pool thread to wait for completion so that listeners can fire.
    return JdkFutureAdapters.listenInPoolThread(executionResult.entrySet().iterator().next().getValue());
  }

  /**
   * Unlike the other entry points, this method blocks until the bucket stops expecting responses.
   * It returns the raw value rather than a ResultFromOneNode.
   */
  public <T extends SystemOperationsJobInput, R extends Serializable> R submitJobOnOneNodeBasedOnRequestorId(
    final Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
    final T aJobInput, final ApplicabilityPredicate tester) {
    Task<T, R> jobTask = new PRPCTask<>(aJobClass.getName(), aJobInput);
    O_LOG.debug("Executing submitJobOnOneNodeBasedOnRequestorId(): %s", jobTask);

    ResponseBucket<R> executionResults = executeTask(jobTask, tester);

    R result = null;
    try {
      // Each response replaces the previous one, so when several members answer, the value kept is
      // the last one received. Any exception from get aborts the method at once.
      while (executionResults.expectingResponses()) {
        // blocking call to get response

        try {
          result = executionResults.get();
        } catch (Exception ex) {
          O_LOG.error(ex, "Caught exception trying to execute: %s", jobTask);
          throwSystemOperationsException(ex.getMessage());
        }
      }
    } catch (InterruptedException ex) {
      O_LOG.error(ex, "Caught InterruptedException trying to execute: %s", jobTask.getClassName());
      throwSystemOperationsException(ex.getMessage());
    }

    // This covers a bucket that produced no responses and one whose final response was null.
    if (result == null) {
      throwSystemOperationsException(String.format("No results received in submitJobOnOneNodeBasedOnRequestorId()"));
    }

    O_LOG.debug("Returning submitJobOnOneNodeBasedOnRequestorId(): " + result);
    return result;
  }

  /**
   * Only service-discovery members whose name matches aNodeId are targeted.
   */
  private <T extends SystemOperationsJobInput, R extends Serializable> Map<ClusterMember, ListenableFuture<R>> executeTask(String aNodeId, Task<T, R> jobTask) {
    return remoteExecutor.execute(jobTask, getAllMembers(), new MemberByNamePredicate(aNodeId));
  }

  /**
   * No service-discovery list is passed here; target selection rests entirely on the predicate.
   */
  private <T extends SystemOperationsJobInput, R extends Serializable> ResponseBucket<R> executeTask(Task<T, R> jobTask, ApplicabilityPredicate predicate) {
    return remoteExecutor.execute(jobTask, predicate);
  }

  @Override
  public <T extends SystemOperationsJobInput, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnSelectedNodesInCluster(final Class<? extends AbstractSystemOperationsJob<T, R>>
                                                                                                                                                      aJobClass, final T aJobInput,
                                                                                                                                                    final Set<String> nodeIds) {

    //node names are LCase. So lets modify the values in the Set to lower case.
    Set<String> lowerCaseNodeIds = nodeIds.stream().map(String::toLowerCase).collect(Collectors.toSet());

    // The log shows the ids as the caller passed them, not in lowercase.
    O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), nodeIds, aJobInput);

    // Ids that match no member produce no future at all. They are therefore absent from the
    // returned map, not reported as FAIL.
    Map<ClusterMember, ListenableFuture<R>> futures =
      remoteExecutor.execute(new PRPCTask(aJobClass.getName(), aJobInput), getAllMembers(), new MembersByNamePredicate(lowerCaseNodeIds));
    O_LOG.debug("Got future objects %s from nodes %s.", futures, nodeIds);

    if (futures == null) {
      throw new SystemOperationsException("execution of job failed");
    }
    return getResultsFromFutureObjects(futures);
  }

  /**
   * Always throws, so code after a call to this method runs only when the guarding condition was
   * false.
   */
  private void throwSystemOperationsException(String errorMessage) {
    O_LOG.error(errorMessage);
    throw new SystemOperationsException(errorMessage);
  }

  /**
   * Results are keyed by each member's NAME attribute. If two members share a name,
   * Collectors.toMap throws IllegalStateException.
   */
  private <R extends Serializable> Map<String, ResultFromOneNode<R>> getResultsFromFutureObjects(
    final Map<ClusterMember, ListenableFuture<R>> aFutures) {
    final Map<String, ResultFromOneNode<R>> results = Maps.newHashMap();
    O_LOG.debug("Iterating over futures map to get results");
    Map<String, ListenableFuture<R>> futureByNode = aFutures.entrySet().stream()
      .collect(Collectors.toMap(
        e -> e.getKey().getAttribute(ClusterMember.Attribute.NAME),
        e -> JdkFutureAdapters.listenInPoolThread(e.getValue())
      ));

    // The deadline is absolute wall-clock time; for example, a 30-second timeout gives now + 30000
    // ms. Every node shares this one budget rather than getting its own.
    long batchTimeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(jobTimeoutInSeconds);

    // Each pass moves finished futures into results and removes them from futureByNode. The loop
    // ends when nothing is left or the deadline has passed.
    do {
      results.putAll(collectDoneResults(futureByNode));
      if (futureByNode.isEmpty() || batchTimeout <= System.currentTimeMillis())
        break;

      // Right after a harvest the remaining futures are usually not done, so this mostly sleeps 10
      // ms to avoid spinning. It skips the sleep when a future completed in the meantime.
      if (futureByNode.values().stream().noneMatch(Future::isDone)) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException e) {
          O_LOG.error(e, "Call interrupted: %s", e.getMessage());
          break;
        }
      }
    } while (true);

    // Whatever is still in futureByNode at this point did not finish in time and is cancelled.
    results.putAll(collectOngoingResults(futureByNode));
    return results;
  }

  private <R extends Serializable> Map<String, ResultFromOneNode<R>> collectOngoingResults(Map<String, ListenableFuture<R>> futureByNode) {
    Map<String, ResultFromOneNode<R>> results = Maps.newHashMap();
    // A single FAIL instance with a null value is shared by every node that timed out.
    ResultFromOneNode<R> failureResult = new ResultFromOneNode<>(null, ResultFromOneNode.Status.FAIL);
    futureByNode.forEach((nodeId, future) -> {
      O_LOG.debug("Timeout: %s", nodeId);
      try {
        // cancel(false) does not interrupt a task that is already running. A RuntimeException from
        // cancel is only logged, so the remaining nodes are still handled.
        future.cancel(false);
      } catch (RuntimeException e) {
        O_LOG.warn(e, "Future cancellation failed.");
      }

      results.put(nodeId, failureResult);
    });
    return results;
  }

  /**
   * This removes done entries from the map passed in, through the iterator. The polling loop
   * relies on that removal to shrink futureByNode and terminate.
   */
  private <R extends Serializable> Map<String, ResultFromOneNode<R>> collectDoneResults(Map<String, ListenableFuture<R>> futureByNode) {
    Map<String, ResultFromOneNode<R>> results = Maps.newHashMap();
    Iterator<Map.Entry<String, ListenableFuture<R>>> futureByNodeIter = futureByNode.entrySet().iterator();

    while (futureByNodeIter.hasNext()) {
      Map.Entry<String, ListenableFuture<R>> futureByNodeEntry = futureByNodeIter.next();
      if (futureByNodeEntry.getValue().isDone()) {
        O_LOG.debug("Done: %s", futureByNodeEntry.getKey());
        // The future is already done, so the get inside createResultFromOneFutureObject returns
        // without waiting.
        results.put(futureByNodeEntry.getKey(), createResultFromOneFutureObject(futureByNodeEntry.getValue()));
        futureByNodeIter.remove();
      }
    }
    return results;
  }

  /**
   * Waits up to jobTimeoutInSeconds for the result. The four listed exceptions become FAIL, while
   * any other RuntimeException from get propagates to the caller.
   */
  private <R extends Serializable> ResultFromOneNode<R> createResultFromOneFutureObject(final
                                                                                        ListenableFuture<R>
                                                                                          aFuture) {
    R resultFromOneNode = null;
    ResultFromOneNode.Status status = ResultFromOneNode.Status.SUCCESS;

    O_LOG.debug("Getting result from one future object");
    try {
      // From java doc for ListenableFuture.get
      // Blocks until computation completes, respecting timeout arguments. To protect against misbehaving
      // implementations that could block indefinitely, implementations should arrange for a non-zero timeout when the
      // time remaining until timeout is non-positive, by a test such as:
      // if ((nanos = unit.toNanos(timeout)) > 0L) { /* blocking wait */ } else { /* non-blocking poll */ }
      resultFromOneNode = aFuture.get(jobTimeoutInSeconds, TimeUnit.SECONDS);
    } catch (InterruptedException | ExecutionException |
      TimeoutException | CancellationException e) {
      O_LOG.error("Caught exception while getting result from future object", e);
      status = ResultFromOneNode.Status.FAIL;
    }

    // A job that legitimately returns null is reported as FAIL, which makes it indistinguishable
    // from a failure.
    if (resultFromOneNode == null) {
      status = ResultFromOneNode.Status.FAIL;
    }

    return new ResultFromOneNode<>(resultFromOneNode, status);
  }


  /**
   * Only null maps to FAIL. Any non-null value counts as SUCCESS.
   */
  private <R extends Serializable> ResultFromOneNode<R> createResult(final R result) {
    ResultFromOneNode.Status status = ResultFromOneNode.Status.SUCCESS;
    O_LOG.debug("Getting result: %s", result);
    if (result == null) {
      status = ResultFromOneNode.Status.FAIL;
    }

    return new ResultFromOneNode<>(result, status);
  }


  /**
   * Get the time out for job invocation to complete in seconds
   *
   */
  protected int getJobTimeoutSeconds() {
    return jobTimeoutInSeconds;
  }

  /**
   * The list is fetched afresh on every call, so membership changes show up on the next execution.
   */
  private Collection<ClusterMember> getAllMembers() {
    return serviceDiscovery.getMembersByServiceName(PEGA_SERVICE);
  }
}
