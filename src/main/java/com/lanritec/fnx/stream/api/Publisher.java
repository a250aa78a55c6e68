package com.lanritec.fnx.stream.api;

import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.request.SendMessageRequest;
import com.lanritec.fnx.stream.spi.response.SendMessageResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class Publisher {
    private final StreamSPI spi;

    private final String id;

    private final int maxMessageSize;

    public Publisher(StreamSPI spi, String id, int maxMessageSize) {
        this.spi = spi;
        this.id = id;
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * Sends a single message to a Stream
     *
     * @param message To be sent to a Stream
     * @return the SendMessagesResult
     */
    public CompletableFuture<SendMessagesResult> send(PublisherMessage message) {
        return send(Collections.singletonList(message));
    }

    /**
     * Sends several messages in a batch to a Stream
     *
     * @param messages to be sent to a Stream
     * @return the SendMessagesResult
     */
    public CompletableFuture<SendMessagesResult> send(List<PublisherMessage> messages) {
        // A null list is sent as an empty batch instead of failing.
        List<com.lanritec.fnx.stream.spi.model.Message> convertedMessages;
        if (messages == null) {
            convertedMessages = new ArrayList<>(0);
        } else {
            convertedMessages = messages.stream().map(m -> new com.lanritec.fnx.stream.spi.model.Message(m.key(), m.payload(), m.tag())).collect(Collectors.toList());
        }

        SendMessageRequest request = new SendMessageRequest(id, convertedMessages);
        // Each server send result is mapped one to one into a SendResult, keeping order and any
        // exception.
        return spi.<SendMessageResponse>execute(request)
                .thenApply(r -> new SendMessagesResult(r.getStreamName(),
                        r.getResult().stream().map(s -> new SendResult(s.wasSuccessful(), s.getException()!=null?s.getException():null)).collect(Collectors.toList())));
    }

    /**
     * The limit is only stored and reported here; send does not check message sizes against it.
     */
    public int maxMessageSize() {
        return maxMessageSize;
    }
}
