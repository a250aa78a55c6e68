package com.lanritec.platform.remoteexecution;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public interface RemoteExecutor extends Lifecycle {
    static final String VERSION = "$Id$";

    /**
     * This api accepts a task and a list of nodes as parameters and returns back the list of future
     * objects.
     *
     * @param <P> the input type
     * @param <R> the response type
     * @param task the job payload
     * @param nodes a collection of nodes. Each node is identified by uuid.
     * @return the map of each node's UUID and its future
     */
    <P extends Serializable, R extends Serializable> Map<UUID, ListenableFuture<R>> execute(
            Task<P, R> task, Collection<UUID> nodes);

    <P extends Serializable, R extends Serializable> ResponseBucket<R> execute(Task<P, R> task,
            ApplicabilityPredicate predicate);

    /**
     * Reports whether initialize has finished on this executor.
     */
    Boolean isInitialized();
}
