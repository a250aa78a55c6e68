package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.GetStartingOffsetsResponse;

import java.util.Map;

/**
 * The class containing the information required for the request of fetching the starting offsets
 * for the given input offsets of a subscriber.
 *
 * @see com.lanritec.fnx.stream.spi.response.GetStartingOffsetsResponse
 */
public class GetStartingOffsetsRequest extends SubscriberRequest implements Request<GetStartingOffsetsResponse> {

    /**
     * The map containing stream offsets.
     * The keys of the map are stream names.
     * And the values are maps that contain the partition number as their keys and offsets as the values.
     */
    private final Map<String, Map<Integer, Long>> inputOffsets;

    /**
     * Creates a new request instance with the specified parameters.
     *
     * @param subscriptionName - The name of the subscription
     * @param subscriberId     - The id of the subscriber
     * @param inputOffsets     - The input offsets
     */
    public GetStartingOffsetsRequest(String subscriptionName, String subscriberId, Map<String, Map<Integer, Long>> inputOffsets) {
        // The input offsets are neither copied nor checked, so a null map reaches the provider as
        // it is.
        super(subscriptionName, subscriberId);
        // Keys are stream names mapped to partition-to-offset maps, the same shape
        // GetMessageRequest uses.
        this.inputOffsets = inputOffsets;
    }

    @Override
    public Operation operation() {
        return Operation.GET_STARTING_OFFSETS;
    }

    public Map<String, Map<Integer, Long>> getInputOffsets() {
        return inputOffsets;
    }
}
