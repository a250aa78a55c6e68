/*
 * Submits tasks for remote execution. Each call builds a RequestMessage with a fresh random job ID
 * and the local node's UUID, then passes it to the request handler. The handler returns either one
 * future per node or, for predicate-based dispatch, a single response bucket. initialize must run
 * before either execute method, because it stores the local UUID used in every message and
 * initializes the four collaborators with it. shutdown tears down the message processor, response
 * handler and request handler, in that order.
 */
package com.lanritec.platform.remoteexecution;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.internal.ExecutionManager;
import com.lanritec.platform.remoteexecution.internal.RequestHandler;
import com.lanritec.platform.remoteexecution.internal.RequestMessage;
import com.lanritec.platform.remoteexecution.internal.RequestMessageImpl;
import com.lanritec.platform.remoteexecution.internal.RequestMessageProcessor;
import com.lanritec.platform.remoteexecution.internal.ResponseHandler;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 *
 * Execution service is responsible for submitting the task to requestHandler, related message processor and response executor. 
 * <P>
 * Here, Task is submitted to requestHandler, which creates an instance of type {@link RequestMessage}
 * which gives immutable information of the job.
 * </P>
 * 
 */
public class RemoteJobExecutorService implements RemoteExecutor {
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final RequestHandler requestHandler;

    private final RequestMessageProcessor messageProcessor;

    private final ResponseHandler responseHandler;

    private final ExecutionManager executionManager;

    /**
     * Becomes true only after initialize has passed the null check and initialized all four
     * collaborators; an exception from any of them leaves it false.
     */
    private Boolean isInitialized = false;

    private LocalUUID localUUID;

    
    @Inject
    public RemoteJobExecutorService(RequestHandler requestHandler, 
                                        ResponseHandler responseHandler, 
                                        RequestMessageProcessor messageProcessor,
                                        ExecutionManager executionManager) {
        this.requestHandler = requestHandler;
        this.responseHandler = responseHandler;
        this.messageProcessor = messageProcessor;
        this.executionManager = executionManager;
    }

    @Override
    public void initialize(LocalUUID localUUID) {
        // A null UUID throws NullPointerException here, before any collaborator is touched or
        // isInitialized changes.
        Preconditions.checkNotNull(localUUID);
        this.localUUID = localUUID;
        requestHandler.initialize(localUUID);
        responseHandler.initialize(localUUID);
        messageProcessor.initialize(localUUID);
        executionManager.initialize(localUUID);
        isInitialized = true;
       
    }

    
    @Override
    public void shutdown() {
       messageProcessor.teardown();
       responseHandler.teardown();
       requestHandler.teardown();
    }


    @Override
    public <P extends Serializable, R extends Serializable> Map<UUID, ListenableFuture<R>>
    execute(Task<P, R> task, Collection<UUID> nodes) {
        // Validation runs before the job ID is created or localUUID is read, so a bad task fails
        // with IllegalArgumentException even on an uninitialized service.
        validateInputs(task);

        // Each call gets its own random job ID, so submitting the same task twice yields two
        // distinct jobs.
        String uniqueJobID = UUID.randomUUID().toString();
        // The message carries the deduplicated node list, while sendRequest below receives the
        // collection as passed. localUUID must already be set by initialize, or this line throws
        // NullPointerException.
        RequestMessage<P, R> message = new RequestMessageImpl<P, R>(task, filterDuplicateNodes(nodes), uniqueJobID,
                localUUID.getUUID());

        Map<UUID, ListenableFuture<R>> futuresMap = requestHandler.sendRequest(message, nodes);

        return futuresMap;
    }

    @Override
    public <P extends Serializable, R extends Serializable> ResponseBucket<R>
    execute(Task<P, R> task, ApplicabilityPredicate predicate) {
        validateInputs(task);
        String uniqueJobId = UUID.randomUUID().toString();
        // Here the predicate takes the place of an explicit node list, and the result is one
        // ResponseBucket instead of a future per node.
        RequestMessage<P, R> request = new RequestMessageImpl<P, R>(task, predicate, uniqueJobId, localUUID.getUUID());
        return requestHandler.sendRequest(request);
    }

    /**
     * Returns the filtered collection of nodes by removing the duplicates
     * @param nodes - the input nodes collection
     * @return the filtered nodes
     * @throws NullPointerException if nodes passed is null
     */
    protected Collection<UUID> filterDuplicateNodes(Collection<UUID> nodes) {
        Preconditions.checkNotNull(nodes);
        // distinct keeps the first occurrence in encounter order, so [A, B, A] becomes [A, B]; an
        // empty input gives an empty list.
        return nodes.stream().distinct().collect(Collectors.toList());
    }

    protected <P extends Serializable, R extends Serializable> void
    validateInputs(Task<P, R> task) {
        // Task, its class name and its job data must all be non-null; checking task first keeps
        // the later calls from dereferencing null.
        if (null != task && task.getClassName() != null && task.getJobData() != null) {
            return;
        }else {
            throw new IllegalArgumentException("Invalid Job details passed as arguments");
        }
    }

    @Override
    public Boolean isInitialized() {
        return isInitialized;
      
    }
}
