/*
 * Holds one flag fixed at construction, and operation always returns CREATE_STREAM, matching the
 * request it answers.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

/**
 * Reply to stream creation; false when the stream already existed.
 */
public class CreateStreamResponse implements Response {
  private final boolean created;

  public CreateStreamResponse(boolean created) {
    this.created = created;
  }

  @Override
  public Operation operation() {
    return Operation.CREATE_STREAM;
  }

  public boolean isCreated() {
    return created;
  }
}
