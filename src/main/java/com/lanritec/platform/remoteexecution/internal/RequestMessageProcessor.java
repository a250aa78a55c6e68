package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.platform.messaging.util.LocalUUID;

import java.io.Serializable;

/**
 * Provides an interface through which received request messages can be processed
 */
public interface RequestMessageProcessor
{
  /**
   * Initialize the service
   *
   * @param localUUID The current nodes UUID
   */
  void initialize(LocalUUID localUUID);

  /**
   * Process a request message
   *
   * @param requestMessage The request message to process
   * @param <P> Task parameter class
   * @param <R> Task result/ response class
   */
  <P extends Serializable, R extends Serializable> void process(RequestMessage<P, R> requestMessage);

  /**
   * Teardown the service
   */
  void teardown();
}
