package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.GetMessageResponse;

import java.util.Map;

/**
 * The class containing the information required for the request of fetching a list of messages
 * from a subscriber.
 *
 * @see com.lanritec.fnx.stream.spi.response.GetMessageResponse
 */
public class GetMessageRequest extends SubscriberRequest implements Request<GetMessageResponse> {

    /**
     * Represents the time in seconds that the subscription should poll messages from a stream.
     */
    private final int pollingDurationSec;

    /**
     * The starting offsets, keyed by stream name and then by partition number.
     */
    private final Map<String, Map<Integer, Long>> startingOffsets;

    /**
     * The starting offsets are kept by reference and not validated, and this class does not
     * override equals.
     */
    public GetMessageRequest(String subscriptionName, String subscriberId, int pollingDurationSec,
                             Map<String, Map<Integer, Long>> startingOffsets) {
        super(subscriptionName, subscriberId);
        // The polling duration is in seconds and is passed on without range checks.
        this.pollingDurationSec = pollingDurationSec;
        this.startingOffsets = startingOffsets;
    }

    @Override
    public Operation operation() {
        return Operation.GET_MESSAGE;
    }

    public int getPollingDurationSec() {
        return pollingDurationSec;
    }

    public Map<String, Map<Integer, Long>> getStartingOffsets() {
        return startingOffsets;
    }
}
