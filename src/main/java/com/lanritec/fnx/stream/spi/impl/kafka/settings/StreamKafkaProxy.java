/*
 * Wraps another StreamSPI and rewrites each request before passing it on. Stream names in the
 * request become topic names through toTopic, and responses that carry names have their topics
 * mapped back through toStream or streamOf. Operations not listed go to the delegate unchanged,
 * and closeResources just closes the delegate. The proxy holds no state besides the pattern and
 * the delegate.
 */
package com.lanritec.fnx.stream.spi.impl.kafka.settings;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.MessageWithMetadata;
import com.lanritec.fnx.stream.spi.request.CreatePublisherRequest;
import com.lanritec.fnx.stream.spi.request.CreateStreamRequest;
import com.lanritec.fnx.stream.spi.request.CreateSubscriberRequest;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;
import com.lanritec.fnx.stream.spi.request.GetMessageRequest;
import com.lanritec.fnx.stream.spi.request.GetStartingOffsetsRequest;
import com.lanritec.fnx.stream.spi.request.GetStreamDetailsRequest;
import com.lanritec.fnx.stream.spi.request.GetStreamPartitionsRequest;
import com.lanritec.fnx.stream.spi.response.GetAllStreamsResponse;
import com.lanritec.fnx.stream.spi.response.GetMessageResponse;
import com.lanritec.fnx.stream.spi.response.GetStartingOffsetsResponse;
import com.lanritec.fnx.stream.spi.response.GetStreamDetailsResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the streams of this program apart from other topics of a shared Kafka: every stream name
 * a request carries becomes the topic name the pattern gives ("pega-{stream.name}" makes stream
 * "events" topic "pega-events"), and topic names in responses become stream names again; topics
 * the pattern does not give are not listed as streams.
 */
public class StreamKafkaProxy implements StreamSPI {

    static final String STREAM_NAME_PLACEHOLDER = "{stream.name}";

    private final String namePattern;
    private final Pattern topicPattern;
    private final StreamSPI delegate;

    public StreamKafkaProxy(String namePattern, StreamSPI delegate) {
        // Without the placeholder every stream would map to one fixed topic, so such a pattern is
        // refused at construction.
        if (!namePattern.contains(STREAM_NAME_PLACEHOLDER)) {
            throw new IllegalArgumentException("Stream name pattern must contain " + STREAM_NAME_PLACEHOLDER + ": " + namePattern);
        }
        this.namePattern = namePattern;
        int at = namePattern.indexOf(STREAM_NAME_PLACEHOLDER);
        // The regex is the quoted text before the placeholder, then a group of one or more
        // characters, then the quoted text after it; for "a-{stream.name}-b" the topic "a-x-b"
        // yields "x".
        this.topicPattern = Pattern.compile(Pattern.quote(namePattern.substring(0, at)) + "(.+)"
                + Pattern.quote(namePattern.substring(at + STREAM_NAME_PLACEHOLDER.length())));
        this.delegate = delegate;
    }

    String toTopic(String streamName) {
        // Replaces every occurrence of the placeholder; a null stream name stays null.
        return streamName == null ? null : namePattern.replace(STREAM_NAME_PLACEHOLDER, streamName);
    }

    /**
     * @return the stream name of the topic, null when the pattern does not give the topic
     */
    String toStream(String topic) {
        if (topic == null) {
            return null;
        }
        Matcher matcher = topicPattern.matcher(topic);
        // matches() needs the whole topic to fit, and (.+) needs at least one character, so the
        // topic "pega-" alone gives null.
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * The stream name of a topic the pattern gives, else the topic name itself.
     */
    private String streamOf(String topic) {
        String stream = toStream(topic);
        // Used where a topic outside the pattern must still be reported, so such names pass
        // through unchanged: "audit" stays "audit".
        return stream == null ? topic : stream;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Response> CompletableFuture<T> execute(Request<T> request) {
        // Each case casts to the request class of its operation; the unchecked cast back to
        // CompletableFuture<T> relies on the delegate answering with that request's response type.
        switch (request.operation()) {
            case CREATE_STREAM: {
                CreateStreamRequest create = (CreateStreamRequest) request;
                // Only the name is rewritten; category, retention, scale and compaction pass
                // through.
                return (CompletableFuture<T>) delegate.execute(new CreateStreamRequest(toTopic(create.getName()),
                        create.getCategory(), create.getRetentionHours(), create.getScale(), create.isCompactionEnabled()));
            }
            case CREATE_PUBLISHER: {
                CreatePublisherRequest create = (CreatePublisherRequest) request;
                return (CompletableFuture<T>) delegate.execute(new CreatePublisherRequest(create.getName(),
                        toTopic(create.getStreamName()), create.getDeliveryStrategy()));
            }
            case CREATE_SUBSCRIBER: {
                CreateSubscriberRequest create = (CreateSubscriberRequest) request;
                // A LinkedHashSet keeps the given stream order and collapses duplicate names to
                // one topic.
                Set<String> topics = new LinkedHashSet<>();
                for (String stream : create.getStreams()) {
                    topics.add(toTopic(stream));
                }
                return (CompletableFuture<T>) delegate.execute(CreateSubscriberRequest.builder()
                        .setSubscriptionName(create.getSubscriptionName())
                        .setStreams(topics)
                        .setTags(create.getTags())
                        .setAcknowledgement(create.getAcknowledgement())
                        .setStartingStrategy(create.getStartingStrategy())
                        .setMaxPollMessages(create.getMaxPollMessages())
                        .build());
            }
            case GET_MESSAGE: {
                GetMessageRequest get = (GetMessageRequest) request;
                // Offsets go out keyed by topic, and each returned message has its stream field
                // turned back into a stream name.
                return (CompletableFuture<T>) delegate.execute(new GetMessageRequest(get.getSubscriptionName(),
                        get.getSubscriberId(), get.getPollingDurationSec(), toTopicKeys(get.getStartingOffsets())))
                        .thenApply(this::toStreams);
            }
            case GET_STARTING_OFFSETS: {
                GetStartingOffsetsRequest get = (GetStartingOffsetsRequest) request;
                return (CompletableFuture<T>) delegate.execute(new GetStartingOffsetsRequest(get.getSubscriptionName(),
                        get.getSubscriberId(), toTopicKeys(get.getInputOffsets())))
                        .thenApply(response -> new GetStartingOffsetsResponse(toStreamKeys(response.getOffsets())));
            }
            case GET_STREAM_PARTITIONS: {
                GetStreamPartitionsRequest get = (GetStreamPartitionsRequest) request;
                // The partitions response is returned as the delegate gives it.
                return (CompletableFuture<T>) delegate.execute(new GetStreamPartitionsRequest(toTopic(get.getStreamName())));
            }
            case GET_STREAM_DETAILS: {
                GetStreamDetailsRequest get = (GetStreamDetailsRequest) request;
                return (CompletableFuture<T>) delegate.execute(new GetStreamDetailsRequest(toTopic(get.getStreamName())))
                        .thenApply(response -> new GetStreamDetailsResponse(get.getStreamName(),
                                response.getNumberOfPartitions(), response.getReplicationFactor(), response.getSettings()));
            }
            case DELETE_STREAM: {
                DeleteStreamRequest delete = (DeleteStreamRequest) request;
                // Empty partition offsets mean a whole-stream delete, which keeps the data-only
                // flag; otherwise the per-partition offsets are sent and the flag is not passed
                // on.
                DeleteStreamRequest onTopic = delete.getPartitionOffsets().isEmpty()
                        ? new DeleteStreamRequest(toTopic(delete.getStreamName()), delete.isDataOnly())
                        : new DeleteStreamRequest(toTopic(delete.getStreamName()), delete.getPartitionOffsets());
                return (CompletableFuture<T>) delegate.execute(onTopic);
            }
            case GET_ALL_STREAMS: {
                return (CompletableFuture<T>) delegate.execute(request).thenApply(response -> {
                    List<String> streams = new ArrayList<>();
                    for (String topic : ((GetAllStreamsResponse) response).getStreams()) {
                        // Unlike streamOf, this drops topics outside the pattern: with
                        // "pega-{stream.name}", the topics "pega-a" and "audit" list only "a".
                        String stream = toStream(topic);
                        if (stream != null) {
                            streams.add(stream);
                        }
                    }
                    return new GetAllStreamsResponse(streams);
                });
            }
            default:
                // Any other operation reaches the delegate as it came.
                return delegate.execute(request);
        }
    }

    private GetMessageResponse toStreams(GetMessageResponse response) {
        List<MessageWithMetadata> messages = new ArrayList<>(response.getMessages().size());
        for (MessageWithMetadata message : response.getMessages()) {
            // Every field but the stream name is copied into a new message; the subscription name
            // and subscriber id come from the response.
            messages.add(new MessageWithMetadata(streamOf(message.getStream()), message.getPartition(), message.getOffset(),
                    message.getKey(), message.getPayload(), message.getTag(), message.getTimestamp()));
        }
        return new GetMessageResponse(response.getSubscriptionName(), response.getSubscriberId(), messages);
    }

    private Map<String, Map<Integer, Long>> toTopicKeys(Map<String, Map<Integer, Long>> byStream) {
        if (byStream == null) {
            return null;
        }
        Map<String, Map<Integer, Long>> byTopic = new LinkedHashMap<>();
        // Each per-partition offset map is put in as it is; only the keys change, and insertion
        // order is kept.
        byStream.forEach((stream, offsets) -> byTopic.put(toTopic(stream), offsets));
        return byTopic;
    }

    private Map<String, Map<Integer, Long>> toStreamKeys(Map<String, Map<Integer, Long>> byTopic) {
        if (byTopic == null) {
            return null;
        }
        Map<String, Map<Integer, Long>> byStream = new LinkedHashMap<>();
        // A topic outside the pattern that has the same name as a mapped stream collides: "pega-x"
        // and "x" both become "x", and the later entry replaces the earlier.
        byTopic.forEach((topic, offsets) -> byStream.put(streamOf(topic), offsets));
        return byStream;
    }

    @Override
    public void closeResources() {
        delegate.closeResources();
    }

    @Override
    public String toString() {
        return "Stream names as " + namePattern + " over " + delegate;
    }
}
