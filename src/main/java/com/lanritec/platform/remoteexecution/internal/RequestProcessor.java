package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;

/**
 * This class represents the thread that executes received request message
 * It executes tasks and generates response messages
 *
 * @param <P> Task Param class
 * @param <R> Task Result class
 */

public class RequestProcessor<P extends Serializable, R extends Serializable> implements Runnable
{

  /**
   * Registration code for code versioning.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * PegaUtilities for diagnostic.
   */
  private static final LogHelper oLog = new LogHelper(RequestProcessor.class);

  /**
   * Request message: it will be used for execution.
   */
  private RequestMessage<P, R> requestMessage;

  /**
   * The response handler of the current node
   * used to generate the response message
   */
  private ResponseHandler responseHandler;

  /**
   * The diagnostic engine
   */
  private Diagnostic diagnostic;

  /**
   * To construct response messages
   */
  private final ResponseMessageFactory responseMessageFactory;

  /**
   * String representation of the current nodes UUID
   * Used construct ResponseMessages
   */
  private final String localUUID;

  /**
   * Constructor.
   *
   * @param aRequestMessage the request message received
   * @param aResponseHandler the response handler to be used for sending the generated response message
   * @param localUUID String representation of the current nodes UUID
   * @param diagnostic The diagnostic engine to record events to
   * @param responseMessageFactory Class to construct ResponseMessages
   */
  public RequestProcessor(RequestMessage<P, R> aRequestMessage, ResponseHandler aResponseHandler,
                          String localUUID, Diagnostic diagnostic, ResponseMessageFactory responseMessageFactory)
  {
    this.requestMessage = aRequestMessage;
    this.responseHandler = aResponseHandler;
    this.diagnostic = diagnostic;
    this.responseMessageFactory = responseMessageFactory;
    this.localUUID = localUUID;
  }

  /**
   * Implementation of the thread run method, which does the actual processing of the task.
   */
  @Override
  public void run()
  {
    Task<P, R> task = requestMessage.getTask();
    ResponseMessage<R> response;
    try
    {
      // Any Exception from the task becomes a failure response, so the requester always gets a
      // reply. Errors that are not Exceptions are not caught, and then no response is sent.
      R value = task.call();
      response = createResponseMessage(value, requestMessage.getUniqueJobID(), requestMessage.applicableNodesProvided());

    }
    catch (Exception e)
    {
      oLog.error("Exception executing Task, " + task.getJobData(), e);
      Event<?> failure = Events.REMOTEEXECUTION_FAILURE.getEvent(e.getMessage());
      if (failure.isEnabled())
      {
        setFailurePayload(e, (RemoteExecutionPayload) failure.getPayLoad());
      }
      diagnostic.publish(failure);
      // A failure still counts as a final response, carrying the exception in place of a value.
      response = createFailureResponseMessage(e, requestMessage.getUniqueJobID(), requestMessage.applicableNodesProvided());
    }
    // This runs after both success and failure, so every processed request sends exactly one
    // response here.
    responseHandler.sendResponseMessage(response, requestMessage);

  }

  /**
   * Helper method to generate a final response.
   *
   * @param value the response to be sent.
   * @param taskID the ID of the task for which this response is generated.
   * @param fromTargetedNode true if the response was generated from a targeted node, otherwise false
   * @return the generated response message
   */
  public ResponseMessage<R> createResponseMessage(R value, String taskID, boolean fromTargetedNode)
  {
    // The cause is null, which marks this as a successful final response.
    return responseMessageFactory.create(value, localUUID, taskID, null, ResponseMessage.ResponseType.FINAL_RESPONSE, fromTargetedNode);
  }

  /**
   * method similar to the above method, in case the message we are generating the response for has failed in
   * some way, permitting the exception to be thrown as the status field.
   *
   * @param ex the exception which caused the failure.
   * @param taskID the ID of the task for which this response is generated.
   * @param fromTargetedNode true if the response was generated from a targeted node, otherwise false
   * @return the generated response message
   */
  public ResponseMessage<R> createFailureResponseMessage(Exception ex, String taskID, boolean fromTargetedNode)
  {
    return responseMessageFactory.create(null, localUUID, taskID, ex, ResponseMessage.ResponseType.FINAL_RESPONSE, fromTargetedNode);
  }

  /**
   * Set the appropriate fields in the payload for failures.
   *
   * @param ex the exception which caused the failure.
   * @param failurePayload the payload to set the field values on.
   */
  public void setFailurePayload(Exception ex, RemoteExecutionPayload failurePayload)
  {
    failurePayload.setException(ex);
    failurePayload.setJobName(requestMessage.getJobClass());
    failurePayload.setTaskId(requestMessage.getUniqueJobID());
  }

  /**
   * Returns the Request Message handled by this processor
   * Used by the RequestMessageProcessingService to construct rejection events
   * @return The RequestMessage of this processor
   */
  RequestMessage<P, R> getRequestMessage()
  {
    return requestMessage;
  }

}
