/*
 * Response that always reports GET_STARTING_OFFSETS. It holds a nested offsets map, stored as
 * passed.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

import java.util.Map;

public class GetStartingOffsetsResponse implements Response {
  /**
   * The outer map is keyed by String; each inner map goes from an Integer key to a Long offset.
   */
  private final Map<String, Map<Integer, Long>> offsets;

  public GetStartingOffsetsResponse(Map<String, Map<Integer, Long>> offsets) {
    this.offsets = offsets;
  }

  @Override
  public Operation operation() {
    return Operation.GET_STARTING_OFFSETS;
  }

  public Map<String, Map<Integer, Long>> getOffsets() {
    return offsets;
  }
}
