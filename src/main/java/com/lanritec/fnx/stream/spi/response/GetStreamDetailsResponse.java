/*
 * Carries the values GetStreamDetailsRequestProcessor computes: the partition count, the replica
 * count of the first partition (0 when there are none) and the topic's config entries.
 */
package com.lanritec.fnx.stream.spi.response;

import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.model.Operation;

import java.util.Collections;
import java.util.Map;

/**
 * Reply describing a stream: its name, number of partitions, how many copies of each the brokers
 * keep, and its settings.
 */
public class GetStreamDetailsResponse implements Response {

    private final String streamName;
    private final int numberOfPartitions;
    private final int replicationFactor;
    private final Map<String, String> settings;

    public GetStreamDetailsResponse(String streamName, int numberOfPartitions, int replicationFactor,
            Map<String, String> settings) {
        this.streamName = streamName;
        this.numberOfPartitions = numberOfPartitions;
        this.replicationFactor = replicationFactor;
        // getSettings returns a read-only view, but the view still shows later changes to the map
        // that was passed in. A null map makes unmodifiableMap throw NullPointerException.
        this.settings = Collections.unmodifiableMap(settings);
    }

    @Override
    public Operation operation() {
        return Operation.GET_STREAM_DETAILS;
    }

    public String getStreamName() {
        return streamName;
    }

    public int getNumberOfPartitions() {
        return numberOfPartitions;
    }

    public int getReplicationFactor() {
        return replicationFactor;
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
