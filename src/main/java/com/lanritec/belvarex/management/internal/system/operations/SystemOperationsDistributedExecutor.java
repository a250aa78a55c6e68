package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("PMD.ExcessiveImports")
interface SystemOperationsDistributedExecutor {

    /**
     * execute a {@link SystemOperationsJob} on a specific PLATFORM node, contrary to
     * {@link #executeOnAllNodesInCluster(Class, SystemOperationsJobInput)} that will execute a job on all nodes.
     * 
     * @param aJobClass
     *            class of {@link SystemOperationsJob} implementation class
     * @param aJobInput
     *            input parameters for job execution
     * @param aNodeId
     *            name of the PLATFORM node that will execute the job
     */
    <T extends SystemOperationsJobInput, R extends Serializable> 
    ResultFromOneNode<R> executeOnOneNodeInCluster(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
            T aJobInput, String aNodeId);

    /**
     * Execute a System Operations Distributed Executor job on a node that matches the given predicate.
     * @param tester - predicate to determine if there is a match
     */
    <T extends SystemOperationsJobInput, R extends Serializable> 
    ResultFromOneNode<R> executeOnOneNodeBasedOnRequestorId(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
                                                            T aJobInput, ApplicabilityPredicate tester);

    /**
     * execute a {@link SystemOperationsJob} on all PLATFORM nodes in cluster.
     * 
     * @param aJobClass
     *            class of {@link SystemOperationsJob} implementation class
     * @param aJobInput
     *            input parameters for job execution
     * @return result of execution, it contains itself the list of result from each node grouped by node id.
     */
    <T extends SystemOperationsJobInput, R extends Serializable> 
    Map<String, ResultFromOneNode<R>> executeOnAllNodesInCluster(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
            T aJobInput);

    /**
     * Submit a {@link SystemOperationsJob} on a specific PLATFORM node and do not wait for the results
     * 
     * @param aJobClass
     *            class of {@link SystemOperationsJob} implementation class
     * @param aJobInput
     *            input parameters for job execution
     * @param aNodeId
     *            name of the PLATFORM node that will execute the job
     * @return ListenableFuture of the job response
     */
    <T extends SystemOperationsJobInput, R extends Serializable> 
    ListenableFuture<R> submitJobOnOneNode(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass, T aJobInput,
            String aNodeId);

    /**
     * Execute a {@link SystemOperationsJob} on specified PLATFORM nodes in cluster.
     * 
     * @param aJobClass
     *            class of {@link SystemOperationsJob} implementation class
     * @param aJobInput
     *            input parameters for job execution
     * @param nodeIds
     *            set of the PLATFORM nodes that will execute the job
     * @return result of execution, it contains itself the list of result from each node grouped by node id.
     */
    <T extends SystemOperationsJobInput, R extends Serializable> 
    Map<String, ResultFromOneNode<R>> executeOnSelectedNodesInCluster(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
            T aJobInput, Set<String> nodeIds);

}
