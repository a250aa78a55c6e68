package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.ResponseMessage;

import java.io.Serializable;

/**
 * Interface for the responsehandler class
 * A class implementing this interface is responsible for managing responses
 * on the remote execution service
 */
public interface ResponseHandler
{
  /**
   * To to be implemented by an initialize method that should be called on startup
   * to setup the the response handler
   *
   * Typically this initialize should initialize and start any relevant objects.
   *
   * @param localUUID the UUID instance of the current node
   */
  void initialize(LocalUUID localUUID);

  /**
   * The method that sends out the response asynchronously
   *
   * It will use the response queue name received on the request to figure out
   * where the response has to go
   *
   * @param response the response message to be sent
   * @param requestMessage the original request message is being responded too
   * @param <P> The param type
   * @param <R> The Result type
   */
  <P extends Serializable, R extends Serializable> void sendResponseMessage(ResponseMessage<R> response, RequestMessage<P, R> requestMessage);

  /**
   * To be implemented for cleaning up any opened resources or stopping managed components
   *
   */
  void teardown();
}
