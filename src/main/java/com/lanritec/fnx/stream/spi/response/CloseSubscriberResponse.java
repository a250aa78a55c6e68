/*
 * Field-less response whose only content is its operation tag, CLOSE_CONSUMER.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

public class CloseSubscriberResponse implements Response {

  @Override
  public Operation operation() {
    return Operation.CLOSE_CONSUMER;
  }
}
