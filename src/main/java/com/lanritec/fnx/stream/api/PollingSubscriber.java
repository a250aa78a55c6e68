/*
 * Pulls batches of messages for one subscriber of a named subscription through the stream service,
 * blocking on each request, and turns each returned record into a SubscriberMessage. A per-stream,
 * per-partition offset map, given at construction and possibly null, is sent with every poll and
 * moved past each message received, so the next poll resumes after it. Acknowledge and close send
 * requests carrying the same subscription name and id; acknowledge returns its future without
 * waiting, while close blocks until the service replies.
 */
package com.lanritec.fnx.stream.api;

import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.MessageWithMetadata;
import com.lanritec.fnx.stream.spi.request.CloseSubscriberRequest;
import com.lanritec.fnx.stream.spi.request.GetMessageRequest;
import com.lanritec.fnx.stream.spi.request.SendAcknowledgeRequest;
import com.lanritec.fnx.stream.spi.response.CloseSubscriberResponse;
import com.lanritec.fnx.stream.spi.response.GetMessageResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class PollingSubscriber implements AutoCloseable {

    private final StreamSPI spi;

    private final String subscriptionName;

    private final String id;

    /**
     * <i>streamName</i> -> <i>partitionId</i> -> offset
     */
    private final Map<String, Map<Integer, Long>> readOffsets;

    PollingSubscriber(StreamSPI spi, String subscriptionName, String id, Map<String, Map<Integer, Long>> startingOffsets) {
        this.spi = spi;
        this.subscriptionName = subscriptionName;
        this.id = id;
        // The map is kept by reference, so polls advance the same map object the caller passed in.
        this.readOffsets = startingOffsets;
    }

    /**
     * This method polls messages from the DFP Stream service.
     *
     * @param durationSec how long to poll, in seconds
     * @return A list of zero or more {@link SubscriberMessage}s.
     */
    public List<SubscriberMessage> poll(int durationSec) {
        // readOffsets is passed as it stands, so the offsets advanced by the previous poll go with
        // this request.
        GetMessageRequest request = new GetMessageRequest(subscriptionName, id, durationSec, readOffsets);
        GetMessageResponse getMessageResponse = spi.<GetMessageResponse>execute(request).join();

        List<SubscriberMessage> messages = new ArrayList<>(getMessageResponse.getMessages().size());
        for (MessageWithMetadata msg : getMessageResponse.getMessages()) {
            messages.add(new SubscriberMessage(msg.getStream(), msg.getPartition(), msg.getOffset(), msg.getKey(), msg.getPayload(), msg.getTag(), msg.getTimestamp()));
            updateReadOffsets(msg);
        }

        return messages;
    }

    private void updateReadOffsets(MessageWithMetadata msg) {
        if (readOffsets != null) {
            Map<Integer, Long> topicPartitionOffsets = readOffsets.get(msg.getStream());
            // Only partitions already in the map are advanced, and only forward: with 5 stored, a
            // message at offset 7 sets it to 8, while a message at offset 3 leaves it at 5;
            // streams or partitions not in the map are never added.
            if (topicPartitionOffsets != null && topicPartitionOffsets.containsKey(msg.getPartition()) && topicPartitionOffsets.get(msg.getPartition()) <= msg.getOffset()) {
                topicPartitionOffsets.put(msg.getPartition(), msg.getOffset() + 1L);
            }
        }
    }

    /**
     * The id of this subscriber.
     *
     * @return the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Acknowledge messages polled by this subscriber.
     */
    public CompletableFuture<Void> acknowledge() {
        SendAcknowledgeRequest request = new SendAcknowledgeRequest(subscriptionName, id);
        return spi.execute(request).thenApply(r -> null);
    }

    /**
     * Closes this subscriber.
     */
    @Override
    public void close() {
        CloseSubscriberRequest request = new CloseSubscriberRequest(subscriptionName, id);
        CompletableFuture<CloseSubscriberResponse> future = spi.execute(request);
        // join waits for the service's reply and rethrows a failed close as a CompletionException.
        future.join();
    }

}
