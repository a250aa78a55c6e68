/*
 * Immutable response holding one subscriber id. It always reports CREATE_SUBSCRIBER from
 * operation(), whatever id it carries, including null.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

public class CreateSubscriberResponse implements Response {
  private final String subscriberId;

  public CreateSubscriberResponse(String subscriberId) {
    this.subscriberId = subscriberId;
  }

  public String getSubscriberId() {
    return subscriberId;
  }

  @Override
  public Operation operation() {
    return Operation.CREATE_SUBSCRIBER;
  }
}
