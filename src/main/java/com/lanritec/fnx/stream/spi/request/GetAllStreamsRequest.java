/*
 * Carries no data. Its type parameter ties it to GetAllStreamsResponse, and operation always
 * returns GET_ALL_STREAMS.
 */
package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.GetAllStreamsResponse;

/**
 * Request for the names of all streams.
 *
 * @see com.lanritec.fnx.stream.spi.response.GetAllStreamsResponse
 */
public class GetAllStreamsRequest implements Request<GetAllStreamsResponse> {

    @Override
    public Operation operation() {
        return Operation.GET_ALL_STREAMS;
    }
}
