package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.GetStreamPartitionsResponse;

/**
 * The class containing the information required for the request of getting the partitions of a stream.
 *
 * @see com.lanritec.fnx.stream.spi.response.GetStreamPartitionsResponse
 */
public class GetStreamPartitionsRequest implements Request<GetStreamPartitionsResponse> {

    private final String streamName;

    /**
     * The stream name is not validated, and this class has no equals of its own.
     */
    public GetStreamPartitionsRequest(String streamName) {
        this.streamName = streamName;
    }

    @Override
    public Operation operation() {
        return Operation.GET_STREAM_PARTITIONS;
    }

    public String getStreamName() {
        return streamName;
    }
}
