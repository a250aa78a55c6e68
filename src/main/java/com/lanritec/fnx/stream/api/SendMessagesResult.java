/*
 * Holder pairing the stream name reported for a send with the per-message SendResult list; the
 * list reference is stored and returned as given.
 */
package com.lanritec.fnx.stream.api;

import java.util.List;

public class SendMessagesResult {

    private final String streamName;

    private final List<SendResult> results;

    public SendMessagesResult(String streamName, List<SendResult> results) {
        this.streamName = streamName;
        this.results = results;
    }

    public String getStreamName() {
        return streamName;
    }

    public List<SendResult> getResults() {
        return results;
    }
}
