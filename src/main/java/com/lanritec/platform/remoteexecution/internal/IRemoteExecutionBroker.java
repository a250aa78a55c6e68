/*
 * Defines the remote execution transport: publishToTopic and addMessageListenerToTopic carry
 * requests, while sendResponse and addResponseMessageListener carry responses over a named
 * channel.
 */
package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.ResponseMessage;

import java.io.Serializable;

/**
 * The messaging broker interface that defines the request response paradigm for remote execution
 */
public interface IRemoteExecutionBroker {

  <P extends Serializable, R extends Serializable> void publishToTopic(RequestMessage<P, R> message);

  <P extends Serializable, R extends Serializable> void addMessageListenerToTopic(MessageHandler<RequestMessage<P, R>> messageHandler);

  <S extends Serializable> void sendResponse(ResponseMessage<S> response, String responseChannelName);

  /**
   * In MessagingBroker the channels are created here, so publishing and registering listeners need
   * this call first.
   */
  void initialize(LocalUUID localUUID);

  void addResponseMessageListener(MessageHandler<ResponseMessage> messageHandler);

  void teardown();
}
