package com.lanritec.belvarex.pub.context;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.session.Job;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Interface to services that can run Jobs across nodes in the cluster on worker threads
 */
@Deprecated
public interface ClusterExecutor
{
    /**
     * Unique version identifier for this class.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ClusterExecutor.java 207291 2016-08-08 08:51:09Z devuser7 $");

    /**
     * Are we currently able to execute jobs on the given node.
     *
     * @param aOtherNode the node id of interest
     * @return {@code true} if the node is known to be up and willing to execute jobs
     */
    public boolean canExecuteOn(UUID aOtherNode);

    /**
     *
     *
     * Executes the supplied job on the specified node in a worker thread. Return the {@link java.util.concurrent.Future} that is used
     * to monitor and retrieve the result of the job.
     *
     * @param aJobType    the job class to instantiate in the worker
     * @param aParameters the parameters that are used by this instance of the job
     * @param aTargetNode the node on which to execute the job
     * @param <P> the parameter type
     * @param <R> the result type
     * @return a {@link com.google.common.util.concurrent.ListenableFuture} representing the progress and eventual results of the job
     */
        public <P extends Serializable, R extends Serializable> ListenableFuture<R> executeOnNode(
                Class<? extends Job<P, R>> aJobType,
                P aParameters,
                UUID aTargetNode);

    /**
     *
     *
     * Executes start stop agents job on the specified node in a worker thread. Return the {@link java.util.concurrent.Future} that is used
     * to monitor and retrieve the result of the job.
     *
     *
     * @param aParameters the parameters that are used by this instance of the job
     * @param aTargetNode the node on which to execute the job
     * @param <P> the parameter type
     * @param <R> the result type
     * @return a {@link com.google.common.util.concurrent.ListenableFuture} representing the progress and eventual results of the job
     */
    public <P extends Serializable, R extends Serializable> ListenableFuture<R> startStopAgentOnNode(P aParameters, UUID aTargetNode);
    /**
     * Executes the supplied job on all nodes in a worker thread. Return the {@link java.util.concurrent.Future} that is used
     * to monitor and retrieve the result of the job.
     *
     * @param aJobType    the job class to instantiate in the worker
     * @param aParameters the parameters that are used by this instance of the job
     * @param <P> the parameter type
     * @param <R> the result type
     * @return a map of nodeId's to respective {@link com.google.common.util.concurrent.ListenableFuture} representing the progress and eventual results of the job
     * on the respective node
     */
    public <P extends Serializable, R extends Serializable> Map<String, ListenableFuture<R>> executeOnAllNodes(
            Class<? extends Job<P, R>> aJobType,
            P aParameters);


     /**
      * Executes the Job on the set of nodes given by aNodeIdFilter
      * @param aJobType the job class to instantiate in the worker
      * @param aParameters the parameters that are used by this instance of the job
      * @param aNodeIdFilter the ids of the nodes to execute on
      * @param <P> the parameter type
      * @param <R> the result type
      * @return a map of nodeId's to respective {@link com.google.common.util.concurrent.ListenableFuture} representing the progress and eventual results of the job
      * on the respective node
      */
    public <P extends Serializable, R extends Serializable> Map<String, ListenableFuture<R>> executeOnSelectedNodes(
            Class<? extends Job<P, R>> aJobType,
            P aParameters,
            Set<UUID> aNodeIdFilter);

}
