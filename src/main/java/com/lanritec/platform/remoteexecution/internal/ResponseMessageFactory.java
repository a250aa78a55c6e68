package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.ResponseMessage;

import java.io.Serializable;

/**
 * Interface to construct runtime response messages which are sent to requesting nodes
 */
public interface ResponseMessageFactory
{
  /**
   * REGISTRATION
   */
  String VERSION = ModuleVersion.register("$Id$");


  /**
   * Instantiates a new ResponseMessage
   *
   * @param response The response associated with the message
   * @param executingNode the string representation of the nodes UUID that is sending the message
   * @param executionID the id of the job for which the response was generated
   * @param cause the exception that caused the failure or null if there is no cause
   * @param type the type of response being sent
   * @param isTargeted true if the response comes from a targeted node, otherwise false
   * @param <R> the type of the response
   * @return the created response message
   */
  <R extends Serializable> ResponseMessage<R> create(R response, String executingNode, String executionID, Exception cause, ResponseMessage.ResponseType type, boolean isTargeted);

}
