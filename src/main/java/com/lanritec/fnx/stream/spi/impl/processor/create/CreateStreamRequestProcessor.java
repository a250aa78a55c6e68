/*
 * Creates a Kafka topic for a stream request and reports whether the topic was newly made. execute
 * hands createStream to a single-thread executor made for that call alone. createStream validates
 * that a category is present and then calls createKafkaTopic. That method builds the topic from
 * the request name, a partition count derived from the scale, the server's replication factor,
 * retention and optional compaction, and blocks until the admin client answers. A topic that
 * already exists, or a collision on its config node, yields a false response. Other failures are
 * passed through translate and thrown.
 */
package com.lanritec.fnx.stream.spi.impl.processor.create;

import static com.lanritec.fnx.stream.spi.ExceptionType.INTERRUPTED_EXECUTION;
import static com.lanritec.fnx.stream.spi.ExceptionType.STREAM_MUST_HAVE_CATEGORY;
import static com.lanritec.fnx.stream.spi.impl.processor.StreamServiceExceptions.translate;
import static java.lang.Thread.currentThread;
import static java.util.Collections.singleton;
import static java.util.concurrent.Executors.newSingleThreadExecutor;
import static java.util.concurrent.TimeUnit.HOURS;
import static org.apache.kafka.common.config.TopicConfig.CLEANUP_POLICY_COMPACT;
import static org.apache.kafka.common.config.TopicConfig.CLEANUP_POLICY_CONFIG;
import static org.apache.kafka.common.config.TopicConfig.RETENTION_MS_CONFIG;

import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.processor.RequestProcessor;
import com.lanritec.fnx.stream.spi.impl.settings.Scales;
import com.lanritec.fnx.stream.spi.request.CreateStreamRequest;
import com.lanritec.fnx.stream.spi.response.CreateStreamResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownServerException;

public class CreateStreamRequestProcessor implements RequestProcessor<CreateStreamRequest, CreateStreamResponse>
{
    /**
     * This text is searched for in the ExecutionException message to spot a create that collided
     * on the topic's config node.
     */
    private static final String KEEPER_NODE_EXISTS_ERROR = "KeeperErrorCode = NodeExists for /config/topics";
    private final KafkaServer kafkaServer;

    public CreateStreamRequestProcessor(KafkaServer kafkaServer)
    {
        this.kafkaServer = kafkaServer;
    }

    @Override
    public CompletableFuture<CreateStreamResponse> execute(CreateStreamRequest request)
    {
        // Each call makes its own executor. Calling shutdown right after submitting still lets the
        // queued task run, and the thread ends once it finishes.
        ExecutorService service = newSingleThreadExecutor();
        try
        {
            // If createStream throws, including on a validation failure, the returned future
            // completes exceptionally with that exception wrapped in a CompletionException.
            return CompletableFuture.supplyAsync(() -> createStream(request), service);
        }
        finally
        {
            service.shutdown();
        }
    }

    public CreateStreamResponse createStream(CreateStreamRequest request)
    {
        validateRequest(request);
        try
        {
            createKafkaTopic(request);
        }
        catch (InterruptedException e)
        {
            // Restoring the interrupt flag lets code further up this executor thread still see
            // that it was interrupted.
            currentThread().interrupt();
            throw new StreamServiceException(INTERRUPTED_EXECUTION, e.getCause());
        }
        catch (ExecutionException e)
        {
            if (e.getCause() instanceof TopicExistsException)
            {
                return new CreateStreamResponse(false);
            }
            // This checks the wrapper's own message, not the cause's, for the config-node text.
            if (e.getCause() instanceof UnknownServerException && e.getMessage().contains(
                KEEPER_NODE_EXISTS_ERROR))
            {
                // topic creation raced with another creator of the same topic
                return new CreateStreamResponse(false);
            }
            // Any other cause goes to translate, and its result is what gets thrown.
            throw translate(e.getCause());
        }
        // True is reached only when the admin call finished without an exception.
        return new CreateStreamResponse(true);
    }

    void createKafkaTopic(CreateStreamRequest request) throws ExecutionException, InterruptedException
    {
        // Try-with-resources closes the admin client after every call, whether the creation
        // succeeds or fails.
        try (AdminClient adminClient = kafkaServer.getAdminClient())
        {
            // Scales maps the request scale to a partition count, which
            // kafkaServer.getNumPartitions then turns into the number actually used.
            NewTopic topic = new NewTopic(request.getName(), kafkaServer.getNumPartitions(Scales.getPartitionCount(request.getScale())), kafkaServer.getReplicationFactor());

            Map<String, String> config = new HashMap<>();
            // Retention is given in milliseconds as a string. For example, 24 hours becomes
            // "86400000".
            config.put(RETENTION_MS_CONFIG, Long.toString(HOURS.toMillis(request.getRetentionHours())));
            // Without compaction, no cleanup policy is set, so the topic uses the broker's
            // default.
            if (request.isCompactionEnabled())
            {
                config.put(CLEANUP_POLICY_CONFIG, CLEANUP_POLICY_COMPACT);
            }
            topic.configs(config);

            // Blocks this executor thread until creation finishes. Broker-side failures arrive as
            // an ExecutionException wrapping the Kafka error.
            adminClient.createTopics(singleton(topic)).all().get();
        }
    }

    private void validateRequest(CreateStreamRequest request)
    {
        // Null and empty categories are both rejected, but a whitespace-only category passes.
        if (request.getCategory() == null || request.getCategory().isEmpty())
        {
            throw new StreamServiceException(STREAM_MUST_HAVE_CATEGORY);
        }
    }
}
