/*
 * Implements the broker on the messaging manager. It uses one request topic and one response
 * channel per node, named by the response prefix followed by the local UUID. publishToTopic stamps
 * that name on every outgoing request, and responders later pass it back to sendResponse. The
 * backwards-compatibility flag picks a queue instead of a topic, both for the local response
 * channel and for each send. The channels stay null until initialize runs.
 */
package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;

import java.io.Serializable;

import javax.inject.Inject;

public class MessagingBroker implements IRemoteExecutionBroker {
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final LogHelper oLog = new LogHelper("RemoteExecution");
  // Names
  private static final String REQUEST_TOPIC_NAME = "NeoRemoteExecutionRequest";
  private static final String RESPONSE_CHANNEL_NAME = "NeoRemoteExecutionResponse";

  // Request channel
  private IMessenger<RequestMessage> requestChannel;
  // Response channel
  private IMessenger<ResponseMessage> responseChannel;
  // Messaging manager
  private IMessagingManager messagingManager;
  // Response channel name
  private String responseChannelName;

  private volatile boolean initialized = false;
  private REConfiguration config;

  @Inject
  public MessagingBroker(IMessagingManager messagingManager, REConfiguration config) {
    this.messagingManager = messagingManager;
    this.config = config;
  }

  @Override
  public void initialize(LocalUUID localUUID) {
    if (!initialized) {
      this.requestChannel = messagingManager.getTopic(REQUEST_TOPIC_NAME, RequestMessage.class);
      // For backwards compatibility, if we are in 8.x version we would use the response queue
      this.responseChannelName = RESPONSE_CHANNEL_NAME + localUUID.getUUID().toString();
      if (config.is8xBackwardsCompatible()) {
        this.responseChannel = messagingManager.getQueue(responseChannelName, ResponseMessage.class);
      }
      else {
        this.responseChannel = messagingManager.getTopic(responseChannelName, ResponseMessage.class);
      }
      this.initialized = true;
    }
  }

  @Override
  public <P extends Serializable, R extends Serializable> void publishToTopic(RequestMessage<P, R> message) {
    // Any name already on the message is overwritten, so a request always points back to the
    // sender's own response channel.
    message.setResponseQueueName(responseChannelName);
    requestChannel.publish(message);
  }

  @Override
  public <P extends Serializable, R extends Serializable> void addMessageListenerToTopic(MessageHandler<RequestMessage<P, R>> messageHandler) {
    // The method reference adapts the typed handler to the form the request channel's
    // registerHandler accepts.
    requestChannel.registerHandler(messageHandler::onMessage);
  }


  @Override
  public <S extends Serializable> void sendResponse(ResponseMessage<S> response, String remoteResponseChannel) {
    if (config.is8xBackwardsCompatible()) {
      // The remote channel is looked up by name on every send rather than cached.
      messagingManager.getQueue(remoteResponseChannel, ResponseMessage.class).publish(response);
    }
    else {
      messagingManager.getTopic(remoteResponseChannel, ResponseMessage.class).publish(response);
    }
  }

  @Override
  public void addResponseMessageListener(MessageHandler<ResponseMessage> messageHandler) {
    responseChannel.registerHandler(messageHandler);
  }

  @Override
  public void teardown() {
    // The channel is null if initialize never ran; only the response channel is destroyed here,
    // not the request topic.
    if (responseChannel != null) {
      responseChannel.destroy();
    }
  }
}
