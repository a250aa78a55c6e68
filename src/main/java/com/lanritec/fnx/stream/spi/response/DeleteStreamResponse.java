/*
 * Immutable response that always reports DELETE_STREAM and carries only a success flag set at
 * construction. It holds no stream name.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

public class DeleteStreamResponse implements Response {
  private final boolean successful;

  public DeleteStreamResponse(boolean successful) {
    this.successful = successful;
  }

  @Override
  public Operation operation() {
    return Operation.DELETE_STREAM;
  }

  public boolean isSuccessful() {
    return successful;
  }
}
