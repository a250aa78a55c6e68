package com.lanritec.fnx.stream.api;

import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.StreamPartitionOffset;
import com.lanritec.fnx.stream.spi.request.GetStartingOffsetsRequest;
import com.lanritec.fnx.stream.spi.response.GetStartingOffsetsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OffsetFetcher {
    private final StreamSPI spi;

    /**
     * This class is used to get the starting offsets of a subscription from the server
     * @param spi the stream service used to send requests
     */
    public OffsetFetcher(StreamSPI spi) {
        this.spi = spi;
    }

    /**
     * Sends a request to get the starting offsets for the given starting offsets list
     *
     * @param subscriptionName the subscription name the subscriber is subscribed to
     * @param subscriberId the id of the subscriber
     * @param offsets the starting offsets to get
     * @return the starting offsets from the server
     */
    public Map<String, Map<Integer, Long>> getStartingOffsets(String subscriptionName, String subscriberId, List<StreamPartitionOffset> offsets) {
        GetStartingOffsetsRequest request = new GetStartingOffsetsRequest(subscriptionName, subscriberId, getStartingOffsetMap(offsets));
        // Blocks the calling thread until the server answers.
        return spi.<GetStartingOffsetsResponse>execute(request).join().getOffsets();
    }

    /**
     * Groups flat partition offsets by stream name; a repeated stream and partition keeps the last
     * offset. For example, (s,0,5), (s,1,7), (s,0,9) gives {s={0=9, 1=7}}.
     */
    Map<String, Map<Integer, Long>> getStartingOffsetMap(List<StreamPartitionOffset> offsets) {
        Map<String, Map<Integer, Long>> offsetMap = new HashMap<>();
        offsets.forEach(partitionOffset -> {
            Map<Integer, Long> offsetMapForStream = offsetMap.get(partitionOffset.getStreamName());
            if (offsetMapForStream == null) {
                offsetMapForStream = new HashMap<>();
                offsetMap.put(partitionOffset.getStreamName(), offsetMapForStream);
            }
            offsetMapForStream.put(partitionOffset.partition(), partitionOffset.offset());
        });

        return offsetMap;
    }

}
