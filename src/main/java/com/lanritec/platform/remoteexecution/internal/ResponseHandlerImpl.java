package com.lanritec.platform.remoteexecution.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

/**
 * The service that handles the responses from the remote tasks submitted.
 * The resources this service manages are initialized when the service object is created.
 *
 * It is currently in charge of delivering response messages to local caches
 */

public class ResponseHandlerImpl implements ResponseHandler
{

  /**
   * Registration code for code versioning.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * The message broker used by the response handler
   */
  private final IRemoteExecutionBroker broker;

  /**
   * The cache to hold the queue to return response message to
   */
  private final ResponseQueueCache responseQueueCache;

  /**
   * true if the resources of the service were initialized, false otherwise.
   */
  private boolean initialized = false;

  /**
   * the diagnostic object used to publish events to
   */
  private final Diagnostic diagnostic;

  /**
   * Reference to the request manager for current node
   * Used to check if a response/ack corresponds to a job sent by this node
   */
  private RequestManager reqManager;

  /**
   * Reference to the execution manager for current node
   * Used to indicate that a job finished (sent response)
   */
  private ExecutionManager execManager;

  /**
   * Service used to asynchronously handle incoming responses (messages)
   */
  private ExecutorService responseService;

  /**
   * Constructor
   *
   * @param broker The message broker used by the response handler
   * @param responseQueueCache The cache holding the queue to return message to
   * @param config REConfiguration instance
   * @param diagnostic To record diagnostic events to
   * @param requestManager To optionally take action on received requests
   * @param execManager To optionally take action on sent responses
   */
  @Inject
  public ResponseHandlerImpl(IRemoteExecutionBroker broker, ResponseQueueCache responseQueueCache, REConfiguration config,
                             Diagnostic diagnostic, RequestManager requestManager, ExecutionManager execManager)
  {
    this.broker = broker;
    this.responseQueueCache = responseQueueCache;
    this.diagnostic = diagnostic;
    this.reqManager = requestManager;
    this.execManager = execManager;
    responseService = config.getResponseService();
  }

  /**
   * initialises the responseHandler, the response queue consumer.
   *
   *
   * @param localUUID the uuid of the node the handler is on
   */
  @Override
  public void initialize(LocalUUID localUUID)
  {
    if (!initialized)
    {
      broker.initialize(localUUID);
      broker.addResponseMessageListener(responseMessage -> {
        // Responses are handled on a separate executor so the broker's listener thread is not
        // blocked.
        responseService.execute(() -> { handleResponse(responseMessage); });
      });

      initialized = true;
    }
  }

  /**
   * Handles a received response message
   *
   * If the message is an ack message it publishes an event indicating so
   *
   * Checks if a corresponding Queue exists in the responseQueueCache and if does
   * directs the message to it
   *
   * @param response The received response, acknowledgement
   */
  void handleResponse(ResponseMessage response)
  {
    // The request manager sees every response, including acks and responses for futures that no
    // longer exist.
    this.reqManager.responseReceived(response); // Allows the request manager to take action on received responses
    // Acks only produce an event and are never put in a queue, so a future's get receives only
    // real responses.
    if (response.isAck())
    {
      Event ackEvent = Events.ACKNOWLEDGMENT.getEvent("Acknowledgment received for remote job " + response.getExecutionID());
      diagnostic.publish(ackEvent);
    }
    else
    {
      BlockingQueue queue = this.responseQueueCache.getQueueIfPresent(response.getExecutionID());
      // A missing queue means the future was already cancelled or completed, or the job came from
      // another node, so the response is dropped.
      if (queue != null)
      {
        // Offering to the unbounded LinkedBlockingQueue never blocks.
        queue.offer(response);
      }
    }
  }

  /**
   * send a response message to the specified queue.
   *
   * @param response The response to send
   * @param requestMessage The request message to which we are responding
   * @param <P> Task param type
   * @param <R> Task result/response type
   */
  @Override
  public <P extends Serializable, R extends Serializable> void sendResponseMessage(ResponseMessage<R> response,
                                                                                   RequestMessage<P, R> requestMessage)
  {
    // The job is marked done before sending, so the execution manager records completion even if
    // the broker send fails.
    execManager.jobDone(response.getExecutionID());
    // Publish Diagnostic event
    Event<?> responseSendEvent = Events.REMOTEEXECUTION_RES_SEND.getEvent(String.format("Sending remote execution response [%s]", requestMessage.getJobClass()));
    if (responseSendEvent.isEnabled())
    {
      generateResponsePayload(response, requestMessage, (RemoteExecutionPayload) responseSendEvent.getPayLoad());
      diagnostic.publish(responseSendEvent);
    }

    // Send the Response
    broker.sendResponse(response, requestMessage.getResponseQueueName());
  }

  /**
   * Set the necessary fields in the event payload for the response event
   */
  public <P extends Serializable, R extends Serializable> void generateResponsePayload(ResponseMessage<R> response,
                                                                                       RequestMessage<P, R> requestMessage,
                                                                                       RemoteExecutionPayload payload)
  {
    payload.setSourceNodeId(requestMessage.getRequestingNode());
    payload.setTargetNodeId(response.getExecutingNode());
    payload.setTaskId(requestMessage.getUniqueJobID());
    payload.setException(response.getCauseOfFailure());
    payload.setJobName(requestMessage.getJobClass());
    payload.setJobData(requestMessage.getJobData());
    payload.setEventCreationTime(System.currentTimeMillis());
  }

  @Override
  public void teardown()
  {
    broker.teardown();
    reqManager.tearDown();
    // shutdownNow discards responses still waiting to be handled. This is acceptable because the
    // broker has already been torn down.
    responseService.shutdownNow();
  }
}
