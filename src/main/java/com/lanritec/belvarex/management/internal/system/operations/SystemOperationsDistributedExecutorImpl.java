/*
 * Runs job classes on cluster members through a ClusterRemoteExecutor, sending each job as a
 * PRPCTask named by its class, and turns the replies into per-node ResultFromOneNode values.
 * Members come from service discovery, and node names are lower-cased before matching. Multi-node
 * calls poll until every future is done or one shared job timeout has passed, then cancel the rest
 * and mark them FAIL. Single-node calls wait on one future for up to the same timeout. The
 * predicate-based path instead drains a ResponseBucket and keeps the last response.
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
 * Standard implementation of the {@link SystemOperationsDistributedExecutor}
 */
@SuppressWarnings({"PMD.ShortMethodName", "PMD.AvoidUsingHardCodedIP"})
class SystemOperationsDistributedExecutorImpl implements SystemOperationsDistributedExecutor {
    // Takes three arguments: the job class name, the target node or nodes, and the input.
    private static final String DEBUG_MESSAGE = "Executing %s on node(s) %s with input %s";
    private static final LogHelper O_LOG = new LogHelper(SystemOperationsDistributedExecutorImpl.class);
    private static final String PEGA_SERVICE = "pega";
    private final ClusterRemoteExecutor remoteExecutor;
    // In seconds; it sets both the polling deadline in getResultsFromFutureObjects and the wait on
    // each single future.
    private final int jobTimeoutInSeconds;
    private final ServiceDiscovery serviceDiscovery;

    // A positive jobTimeoutInSeconds wins, otherwise timeOutFromDSS is used as given: (0, 30)
    // gives 30 seconds, and (45, 30) gives 45.
    @Inject
    SystemOperationsDistributedExecutorImpl(int jobTimeoutInSeconds, int timeOutFromDSS,
            @NotNull ClusterRemoteExecutor remoteExecutor, @NotNull ServiceDiscovery serviceDiscovery) {
        this.remoteExecutor = Objects.requireNonNull(remoteExecutor, "remoteExecutor cannot be null");
        this.serviceDiscovery = Objects.requireNonNull(serviceDiscovery, "serviceDiscovery cannot ne null");
        this.jobTimeoutInSeconds = jobTimeoutInSeconds > 0 ? jobTimeoutInSeconds : timeOutFromDSS;
    }

    // Every call throws UnsupportedOperationException, so working instances come only from the
    // injected constructor.
    @Deprecated
    SystemOperationsDistributedExecutorImpl(PRCluster aCluster) {
        throw new UnsupportedOperationException();
    }

   @Override
    public <T extends SystemOperationsJobInput,R extends Serializable> ResultFromOneNode<R> executeOnOneNodeInCluster(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
            T aJobInput, String aNodeId) {
        O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), aNodeId, aJobInput);
        // Blocks in createResultFromOneFutureObject for up to jobTimeoutInSeconds. A timeout, a
        // failure or a null result gives FAIL rather than an exception, but a failed submission
        // still throws SystemOperationsException.
        ListenableFuture<R> future = submitJobOnOneNode(aJobClass, aJobInput, aNodeId);
        return createResultFromOneFutureObject(future);
    }

    @Override
    public <T extends SystemOperationsJobInput,R extends Serializable> ResultFromOneNode<R> executeOnOneNodeBasedOnRequestorId(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
            T aJobInput, ApplicabilityPredicate tester) {
        O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), "based on predicate", aJobInput);
        // Blocks until the bucket stops expecting responses. The submit method already throws on a
        // null result, so FAIL from createResult would need a null that got past it.
        R result = submitJobOnOneNodeBasedOnRequestorId(aJobClass, aJobInput, tester);
        return createResult(result);
    }

    @Override
    public <T extends SystemOperationsJobInput,R extends Serializable> 
    Map<String, ResultFromOneNode<R>> executeOnAllNodesInCluster(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass, T aJobInput) {
        O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), "all", aJobInput); //$NON-NLS-1$
        // All discovered members are passed as candidates together with an AllMembersPredicate. A
        // null map from the executor becomes SystemOperationsException.
        Map<ClusterMember, ListenableFuture<R>> futures = remoteExecutor
                .execute(new PRPCTask<>(aJobClass.getName(), aJobInput), getAllMembers(), new AllMembersPredicate());
        O_LOG.debug("Got future objects from all nodes for %s", aJobClass.getName());
        return Optional.ofNullable(futures)
                .map(this::getResultsFromFutureObjects)
                .orElseThrow(() -> new SystemOperationsException("execution of job failed"));

    }

    @Override
    public <T extends SystemOperationsJobInput,R extends Serializable> ListenableFuture<R> submitJobOnOneNode(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass, T aJobInput, String aNodeId) {
        Task<T,R> jobTask = new PRPCTask<>(aJobClass.getName(), aJobInput);
        Map<ClusterMember, ListenableFuture<R>> executionResult = Maps.newHashMap();

        // Node names are matched in lower case
        String nodeID = aNodeId.toLowerCase();

        try {
            // A RejectedExecutionException is converted to SystemOperationsException, and other
            // runtime exceptions propagate unchanged.
            executionResult.putAll(executeTask(nodeID, jobTask));
        } catch (RejectedExecutionException e) {
            O_LOG.error(e, "Caught RejectedExecutionException trying to execute: %s", jobTask.getClassName());
            throwSystemOperationsException(e.getMessage());
        }

        // Exactly one future is required. Zero futures, as when no member matches, or more than
        // one both end in SystemOperationsException, with the map shown in the message.
        if (executionResult.size() == 1) {
            return JdkFutureAdapters.listenInPoolThread(executionResult.entrySet().iterator().next().getValue());
        }

        throwSystemOperationsException(String.format("Unable to execute job on %s. Results %s.", nodeID, executionResult));

        // Code analysis expects a return here, but throwSystemOperationsException() already throws exception
        return null;
    }

    // Not part of the interface; it runs the job wherever the predicate applies and blocks while
    // the bucket expects responses. Errors from get() and interruption are logged and rethrown as
    // SystemOperationsException. A null last response also throws, so a returned value is never
    // null.
    public <T extends SystemOperationsJobInput,R extends Serializable> 
    R submitJobOnOneNodeBasedOnRequestorId(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
                                            T aJobInput, ApplicabilityPredicate tester) {
        Task<T,R> jobTask = new PRPCTask<>(aJobClass.getName(), aJobInput);
        O_LOG.debug("Executing submitJobOnOneNodeBasedOnRequestorId(): %s", jobTask);
        ResponseBucket<R> executionResults = executeTask(jobTask, tester);
        R result = null;

        // Responses are read until none are expected; the last one received is returned
        try {
            while ( executionResults.expectingResponses() ) {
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

        if (result == null) {
            throwSystemOperationsException("No results received in submitJobOnOneNodeBasedOnRequestorId()");
        }
        O_LOG.debug("Returning submitJobOnOneNodeBasedOnRequestorId(): " + result);
        return result;
    }

    // Matches, among all discovered members, the one named aNodeId, which the caller has already
    // lower-cased.
    private <T extends SystemOperationsJobInput,R extends Serializable> Map<ClusterMember, ListenableFuture<R>> executeTask(String aNodeId, Task<T, R> jobTask) {
        return remoteExecutor.execute(jobTask, getAllMembers(), new MemberByNamePredicate(aNodeId));
    }

    // Here the remote executor chooses the candidate members, and replies arrive through a
    // ResponseBucket instead of per-member futures.
    private <T extends SystemOperationsJobInput,R extends Serializable> ResponseBucket<R> executeTask(Task<T, R> jobTask, ApplicabilityPredicate predicate) {
        return remoteExecutor.execute(jobTask, predicate);
    }

    @Override
    public <T extends SystemOperationsJobInput,R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnSelectedNodesInCluster(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
                                                                                                                                         T aJobInput, Set<String> nodeIds) {
        // Lower-cased as in submitJobOnOneNode, while the debug line still logs the ids as passed.
        // An id with no matching member gets no entry in the result, because only futures returned
        // by the executor are collected.
        Set<String> lowerCaseNodeIds = nodeIds.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        O_LOG.debug(DEBUG_MESSAGE, aJobClass.getName(), nodeIds, aJobInput);
        Map<ClusterMember, ListenableFuture<R>> futures = remoteExecutor
                .execute(new PRPCTask<>(aJobClass.getName(), aJobInput), getAllMembers(), new MembersByNamePredicate(lowerCaseNodeIds));
        O_LOG.debug("Got future objects %s from nodes %s.", futures, nodeIds);
        if (futures == null) {
            throw new SystemOperationsException("execution of job failed");
        }
        return getResultsFromFutureObjects(futures);
    }

    // Logs and then throws, so it never returns normally; callers therefore need a dead return
    // after it.
    private void throwSystemOperationsException(String errorMessage) {
        O_LOG.error(errorMessage);
        throw new SystemOperationsException(errorMessage);
    }

    /**
     * Logic to iterate over the map and get results from the future objects. The results are taken from each future
     * individually until all are done or the job timeout has passed; futures still running then are cancelled and
     * reported as failed.
     */
    private <R extends Serializable> Map<String, ResultFromOneNode<R>> getResultsFromFutureObjects(Map<ClusterMember, ListenableFuture<R>> aFutures) {
        final Map<String, ResultFromOneNode<R>> results = Maps.newHashMap();

        // wait for futures to catch up and collect the results
        O_LOG.debug("Iterating over futures map to get results");
        // Keys each future by its member's NAME attribute. Collectors.toMap throws
        // IllegalStateException if two members report the same name.
        Map<String, ListenableFuture<R>> futureByNode= aFutures.entrySet()
                .stream()
                .collect(Collectors.toMap(e1 -> e1.getKey().getAttribute(ClusterMember.Attribute.NAME),
                        e1 -> JdkFutureAdapters.listenInPoolThread(e1.getValue())));

        // One deadline covers all nodes: a 30 second timeout started at time t ends at t+30000 ms,
        // so slow nodes share the time that is left rather than getting 30 seconds each.
        final long batchTimeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(jobTimeoutInSeconds);

        while (true) {
            // collectDoneResults removes finished entries from futureByNode, so on each pass the
            // map shrinks to the futures still running.
            results.putAll(collectDoneResults(futureByNode));

            if (futureByNode.isEmpty() || batchTimeout <= System.currentTimeMillis()) {
                break;
            }

            // Sleeps 10 ms only when no future is done, so the loop does not spin. If a future
            // finished after the collect step, the next pass collects it without waiting.
            if (futureByNode.values().stream().noneMatch(Future::isDone)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    O_LOG.error(e, "Call interrupted: %s", e.getMessage());
                    // On interrupt the loop ends early, and every unfinished node is reported as
                    // FAIL below.
                    break;
                }
            }
        }

        // Futures still pending after the deadline or an interrupt are cancelled and marked FAIL;
        // if none remain, this adds nothing.
        results.putAll(collectOngoingResults(futureByNode));

        return results;
    }

    // Cancels with mayInterruptIfRunning set to false, so a running call is not interrupted. Every
    // remaining node maps to the same shared FAIL instance, which carries a null value.
    private <R extends Serializable> Map<String, ResultFromOneNode<R>> collectOngoingResults(final Map<String, ListenableFuture<R>> futureByNode) {
        final Map<String, ResultFromOneNode<R>> results = Maps.newHashMap();
        // timeout for the following:
        final ResultFromOneNode<R> failureResult = new ResultFromOneNode<>(null, ResultFromOneNode.Status.FAIL);
        futureByNode.forEach((nodeId, future) -> {
            O_LOG.debug("Timeout: %s", nodeId);
            // cancel() might raise a RuntimeException
            try {
                future.cancel(false);
            } catch (RuntimeException e) {
                O_LOG.warn(e, "Future cancellation failed.");
            }
            results.put(nodeId, failureResult);
        });
        return results;
    }

    // Changes the map it is given: done entries are removed through the iterator, which avoids
    // ConcurrentModificationException, and their results are returned for merging.
    private <R extends Serializable> Map<String, ResultFromOneNode<R>> collectDoneResults(final Map<String, ListenableFuture<R>> futureByNode) {
        final Map<String, ResultFromOneNode<R>> results = Maps.newHashMap();

        Iterator<Map.Entry<String, ListenableFuture<R>>> futureByNodeIter= futureByNode.entrySet().iterator();
        while (futureByNodeIter.hasNext()) {
            Map.Entry<String, ListenableFuture<R>> futureByNodeEntry= futureByNodeIter.next();

            if (futureByNodeEntry.getValue().isDone()) {
                O_LOG.debug("Done: %s", futureByNodeEntry.getKey());
                // get result(s) from certain node
                results.put(futureByNodeEntry.getKey(), createResultFromOneFutureObject(futureByNodeEntry.getValue()));

                // "Done" results can be erased from working data
                futureByNodeIter.remove();
            }
        }

        return results;
    }

    // For a future that is already done, get returns at once; otherwise it waits up to
    // jobTimeoutInSeconds. Interruption, job failure, timeout, cancellation or a null result all
    // give FAIL, so a SUCCESS result always carries a non-null value.
    private <R extends Serializable> ResultFromOneNode<R> createResultFromOneFutureObject(ListenableFuture<R> aFuture) {
        R resultFromOneNode = null;
        ResultFromOneNode.Status status = ResultFromOneNode.Status.SUCCESS;
        O_LOG.debug("Getting result from one future object"); //$NON-NLS-1$
        try {
            resultFromOneNode = aFuture.get(jobTimeoutInSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException | CancellationException e) {
            // timeout caught here
            O_LOG.error("Caught exception while getting result from future object", e); //$NON-NLS-1$
            status = ResultFromOneNode.Status.FAIL;
        }

        if (resultFromOneNode == null) {
            status = ResultFromOneNode.Status.FAIL;
        }

        return new ResultFromOneNode<>(resultFromOneNode, status);
    }

    // Wraps a value already received; only null gives FAIL.
    private <R extends Serializable> ResultFromOneNode<R> createResult(R result) {
        ResultFromOneNode.Status status = ResultFromOneNode.Status.SUCCESS;
        O_LOG.debug("Getting result: %s", result); //$NON-NLS-1$

        if (result == null) {
            status = ResultFromOneNode.Status.FAIL;
        }
        return new ResultFromOneNode<>(result, status);
    }


    // Returns the effective timeout after the constructor's fallback.
    protected int getJobTimeoutSeconds() {
        return jobTimeoutInSeconds;
    }

    // Candidates are the members registered under the fixed service name; the predicates then
    // narrow this collection.
    private Collection<ClusterMember> getAllMembers() {
        return serviceDiscovery.getMembersByServiceName(PEGA_SERVICE);
    }
   
}
