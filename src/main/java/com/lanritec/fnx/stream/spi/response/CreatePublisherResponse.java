/*
 * Immutable response carrying a created publisher's id and a maximum request size. It always
 * reports CREATE_PUBLISHER.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

public class CreatePublisherResponse implements Response {
  private final String publisherId;

  private final int maxRequestSize;

  public CreatePublisherResponse(String publisherId, int maxRequestSize) {
    this.publisherId = publisherId;
    this.maxRequestSize = maxRequestSize;
  }

  public String getPublisherId() {
    return publisherId;
  }

  @Override
  public Operation operation() {
    return Operation.CREATE_PUBLISHER;
  }

  /**
   * Has no get prefix, unlike getPublisherId; callers must use this exact name.
   */
  public int maxRequestSize() {
    return maxRequestSize;
  }
}
