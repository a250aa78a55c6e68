/*
 * Immutable response that names a subscription and flags whether it was created. It always reports
 * CREATE_SUBSCRIPTION.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

public class CreateSubscriptionResponse implements Response {
  private final String name;

  /**
   * Separate from the name, so a response can carry a name while this flag is false.
   */
  private final boolean created;

  public CreateSubscriptionResponse(String name, boolean created) {
    this.name = name;
    this.created = created;
  }

  public boolean isCreated() {
    return created;
  }

  public String getName() {
    return name;
  }

  @Override
  public Operation operation() {
    return Operation.CREATE_SUBSCRIPTION;
  }
}
