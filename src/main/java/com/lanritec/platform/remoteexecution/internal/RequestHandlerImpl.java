/*
 * Connects callers and executing nodes over the broker. On the sending side, sendRequest registers
 * timeout tracking with RequestManager before publishing, then returns per-member futures or a
 * bucket that read from ResponseQueueCache. On the receiving side, initialize subscribes to the
 * request topic and passes each request to the delegate executor, which runs handleRequest.
 * handleRequest runs a request only if it applies to this node and can run here, and it goes
 * through ExecutionManager for duplicate checks and ACKs when the acknowledge switch is on.
 * Diagnostic events describe sends and receipts, and localUUID must be set by initialize before
 * either path runs.
 */
package com.lanritec.platform.remoteexecution.internal;

import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.ResponseBucket;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.internal.management.AcknowledgeSwitch;
import com.lanritec.platform.remoteexecution.internal.management.JobState;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;

public class RequestHandlerImpl implements RequestHandler {
  private static final String VERSION = ModuleVersion.register("$Id$");

  private final IRemoteExecutionBroker broker;
  private final ResponseQueueCache queueCache;
  private final RequestMessageProcessor processor;
  private volatile boolean intialized = false;
  private final Diagnostic diagnostic;
  private RequestManager requestManager;
  private ExecutionManager execManager;
  private REConfiguration config;
  private AcknowledgeSwitch ackSwitch;
  private ExecutorService requestDelegateService;
  private LocalUUID localUUID;

  @Inject
  public RequestHandlerImpl(IRemoteExecutionBroker broker, ResponseQueueCache mapper,
                            RequestMessageProcessor processor, Diagnostic diagnostic, REConfiguration config,
                            RequestManager requestManager, ExecutionManager executionManager,
                            AcknowledgeSwitch ackSwitch) {
    this.broker = broker;
    this.queueCache = mapper;
    this.processor = processor;
    this.diagnostic = diagnostic;
    this.requestManager = requestManager;
    this.config = config;
    this.execManager = executionManager;
    this.ackSwitch = ackSwitch;
    // The executor comes from the configuration; teardown stops it with shutdownNow, which
    // interrupts handlers still running.
    this.requestDelegateService = config.getRequestService();
  }

  @Override
  public void initialize(LocalUUID localUUID) {
    if(!this.intialized) {
      this.localUUID = localUUID;
      broker.initialize(localUUID);
      // Each request is handled on the delegate executor, so the listener callback returns at once
      // and several requests may be handled concurrently.
      broker.addMessageListenerToTopic(request -> this.requestDelegateService.execute(() -> handleRequest(request)));
      this.intialized = true;
    }
  }

  public void handleRequest(RequestMessage requestMessage) {
    // Requests not addressed to this node are not executed, but the receive event below is still
    // published for them.
    if (requestMessage.isApplicableTo(localUUID.getUUID().toString())) {
      if (requestMessage.canExecuteOnCurrentNode()) {
        if (ackSwitch.isAcknowledgeEnabled(requestMessage)) {
          processJobWithAcknowledgments(requestMessage);
        }
        else {
          processor.process(requestMessage);
        }
      }
    }
    // Generate event
    Event<?> requestReceiveEvent = Events.REMOTEEXECUTION_REQ_REC.getEvent(String.format("Received request message [%s]", requestMessage.getJobClass()));
    // The payload is filled only when the event is enabled.
    if (requestReceiveEvent.isEnabled()) {
      setRequestReceivedPayload((RemoteExecutionPayload)requestReceiveEvent.getPayLoad(),requestMessage);
      diagnostic.publish(requestReceiveEvent);
    }
  }

  public void processJobWithAcknowledgments(RequestMessage requestMessage) {
    // A job ID that ExecutionManager already lists as executing is not processed again, yet
    // jobReceived below still runs and sends another ACK for it.
    if (!execManager.isExecuting(requestMessage.getUniqueJobID())) {
      processor.process(requestMessage);
    }
    // jobReceived sends the ACK and marks the ID as executing; its boolean result is not used
    // here.
    execManager.jobReceived(requestMessage);
  }

  @Override
  public <P extends Serializable, R extends Serializable> Map<UUID, ListenableFuture<R>> sendRequest(RequestMessage<P, R> message, Collection<UUID> members) {
    // With acknowledgement on, each member gets a JobState and a RetryTask under its execution ID
    // before publishing, so an ACK that arrives early finds its state in RequestManager.
    if (ackSwitch.isAcknowledgeEnabled(message)) {
      // register this job and its timeout
      members.forEach(member -> {
        // Example: member UUID string followed directly by the job ID with no separator; the loop
        // below builds the same key for the member's ResponseFuture.
        String executionID = member.toString() + message.getUniqueJobID();
        requestManager.jobSent(message, member, executionID);
      });
    }

    // now that post processing activities have been taken care of we
    // can publish the actual message
    broker.publishToTopic(message);

    // One published message serves all members; each member's future reads the queue for its own
    // execution ID.
    Map<UUID, ListenableFuture<R>> responseMap = new HashMap<>();
    members.forEach(member -> {

      String memberID = member.toString();
      String taskID = message.getUniqueJobID();
      String executionID = memberID + taskID;
      // Generate event
      Event<?> requestSendEvent = Events.REMOTEEXECUTION_REQ_SEND.getEvent(String.format("Sending request message [%s]", message.getJobClass()));
      RemoteExecutionPayload payload = (RemoteExecutionPayload)requestSendEvent.getPayLoad();
      // The payload is filled even when the event is disabled, because the same payload object is
      // handed to the ResponseFuture below.
      setRequestSendPayload((RemoteExecutionPayload)requestSendEvent.getPayLoad(),message,memberID);
      if (requestSendEvent.isEnabled()) {
        diagnostic.publish(requestSendEvent);
      }
      Future<R> response = new ResponseFuture<>(this.queueCache, executionID, payload, diagnostic);
      // Guava's listenInPoolThread makes the plain Future listenable by having a pooled thread
      // wait on its result.
      responseMap.put(member, JdkFutureAdapters.listenInPoolThread(response));
    });
    return responseMap;
  }

  @Override
  public <P extends Serializable, R extends Serializable> ResponseBucket<R> sendRequest(RequestMessage<P, R> request) {
      // register this job and its timeout, make sure we do this before anything else
    BlockingQueue<ResponseMessage<R>> responseQueue = queueCache.getQueue(request.getUniqueJobID());
    // The state and its ACK and job timeouts are registered before publishing, so quick replies
    // find them; the response queue, keyed by the job ID alone, is handed to the job timeout task.
    JobState stateOfJob = requestManager.jobSent(request, responseQueue, request.getUniqueJobID());
    // now that post processing activities have been taken care of we
    // can publish the actual message
    broker.publishToTopic(request);
    // Generate event
    Event<?> requestSendEvent = Events.REMOTEEXECUTION_REQ_SEND.getEvent(String.format("Sending request message [%s]", request.getJobClass()));
    RemoteExecutionPayload payload = (RemoteExecutionPayload)requestSendEvent.getPayLoad();
    // A broadcast has no single target, so the event names "ALL" as its destination.
    this.setRequestSendPayload(payload,request,"ALL");
    // Unlike the per-member path, this event is published without checking isEnabled.
    diagnostic.publish(requestSendEvent);
    return new ResponseBucketImpl<>(this.queueCache, stateOfJob, diagnostic);
  }

  @Override
  public void teardown() {
    // Only the request executor is stopped here; the broker and request manager are left as they
    // are.
    this.requestDelegateService.shutdownNow();
  }

  public void setRequestReceivedPayload(RemoteExecutionPayload payload, RequestMessage request) {
    payload.setSourceNodeId(request.getRequestingNode());
    payload.setTargetNodeId(localUUID.getUUID().toString());
    this.setCommonPayload(payload,request);
  }

  public void setRequestSendPayload(RemoteExecutionPayload payload, RequestMessage request, String destination) {
    payload.setSourceNodeId(localUUID.getUUID().toString());
    payload.setTargetNodeId(destination);
    this.setCommonPayload(payload,request);
  }

  /**
   * The creation time is taken when the payload is filled, so on the send path each member's event
   * gets its own timestamp.
   */
  private void setCommonPayload(RemoteExecutionPayload payload, RequestMessage request) {
    payload.setTaskId(request.getUniqueJobID());
    payload.setJobName(request.getJobClass());
    payload.setJobData(request.getJobData());
    payload.setEventCreationTime(System.currentTimeMillis());
  }
}
