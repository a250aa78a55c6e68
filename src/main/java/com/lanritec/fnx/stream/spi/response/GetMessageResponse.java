/*
 * Response that always reports GET_MESSAGE. It echoes the subscription name and subscriber id next
 * to the fetched messages and their metadata.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.MessageWithMetadata;
import com.lanritec.fnx.stream.spi.model.Operation;

import java.util.List;

public class GetMessageResponse implements Response {
  private final String subscriptionName;

  private final String subscriberId;

  private final List<MessageWithMetadata> messages;

  public GetMessageResponse(
      String subscriptionName, String subscriberId, List<MessageWithMetadata> messages) {
    this.subscriptionName = subscriptionName;
    this.subscriberId = subscriberId;
    // The list is kept as passed, without a copy or null check, so later changes made by the
    // caller show through getMessages.
    this.messages = messages;
  }

  @Override
  public Operation operation() {
    return Operation.GET_MESSAGE;
  }

  public String getSubscriptionName() {
    return subscriptionName;
  }

  public String getSubscriberId() {
    return subscriberId;
  }

  public List<MessageWithMetadata> getMessages() {
    return messages;
  }
}
