/*
 * Carries no data: a future completed with it is the whole answer. operation always returns
 * SEND_ACKNOWLEDGE.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

/**
 * Reply to an acknowledgement; it carries nothing besides its arrival.
 */
public class SendAcknowledgeResponse implements Response {

  @Override
  public Operation operation() {
    return Operation.SEND_ACKNOWLEDGE;
  }
}
