/*
 * Response that always reports SEND_MESSAGE. It pairs a stream name with the list of per-message
 * send results.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.SendResult;

import java.util.List;

public class SendMessageResponse implements Response {
  private final String streamName;

  private final List<SendResult> result;

  public SendMessageResponse(String streamName, List<SendResult> result) {
    this.streamName = streamName;
    this.result = result;
  }

  @Override
  public Operation operation() {
    return Operation.SEND_MESSAGE;
  }

  public String getStreamName() {
    return streamName;
  }

  public List<SendResult> getResult() {
    return result;
  }

  /**
   * Quotes the stream name and prints the list through its own toString, e.g.
   * SendMessageResponse{streamName='s', result=[...]}.
   */
  @Override
  public String toString() {
    return "SendMessageResponse{"
        + "streamName='"
        + streamName
        + '\''
        + ", result="
        + result
        + '}';
  }
}
