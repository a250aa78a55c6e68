/*
 * Holds the stream name as given, without checking it. GetStreamDetailsRequestProcessor rejects a
 * blank name only when the request runs.
 */
package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.GetStreamDetailsResponse;

/**
 * Request for the details of one stream.
 *
 * @see com.lanritec.fnx.stream.spi.response.GetStreamDetailsResponse
 */
public class GetStreamDetailsRequest implements Request<GetStreamDetailsResponse> {

    private final String streamName;

    public GetStreamDetailsRequest(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    @Override
    public Operation operation() {
        return Operation.GET_STREAM_DETAILS;
    }
}
