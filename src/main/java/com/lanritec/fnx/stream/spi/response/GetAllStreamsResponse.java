/*
 * Keeps the list it is given as is, not copied or wrapped, so later changes by the caller show
 * through getStreams.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

import java.util.List;

/**
 * Reply listing the names of all streams.
 */
public class GetAllStreamsResponse implements Response {
  private final List<String> streams;

  public GetAllStreamsResponse(List<String> streams) {
    this.streams = streams;
  }

  @Override
  public Operation operation() {
    return Operation.GET_ALL_STREAMS;
  }

  public List<String> getStreams() {
    return streams;
  }
}
