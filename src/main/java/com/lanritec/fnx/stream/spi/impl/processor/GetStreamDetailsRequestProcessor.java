/*
 * Answers a details request off the caller's thread. execute passes the stream name to a
 * single-thread executor, and getDetails asks one admin client for the topic's description and its
 * configuration, then builds the response from the two. The partition count is the number of
 * described partitions, the replication factor is the replica count of the first partition, and
 * the settings are every config entry in the order the broker returns them. A broker failure
 * leaves the admin calls wrapped in ExecutionException; its cause is translated into the future's
 * exception.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.request.GetStreamDetailsRequest;
import com.lanritec.fnx.stream.spi.response.GetStreamDetailsResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.config.ConfigResource;

/**
 * Describes one stream: its partitions, their replication and the topic's settings.
 */
public class GetStreamDetailsRequestProcessor
        implements RequestProcessor<GetStreamDetailsRequest, GetStreamDetailsResponse> {

    private final KafkaServer kafkaServer;

    public GetStreamDetailsRequestProcessor(KafkaServer kafkaServer) {
        this.kafkaServer = kafkaServer;
    }

    @Override
    public CompletableFuture<GetStreamDetailsResponse> execute(GetStreamDetailsRequest request) {
        // Each request gets its own executor. Shutting it down in finally still lets the task
        // already submitted run to the end, and then the thread stops, so threads never pile up
        // across requests.
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            return CompletableFuture.supplyAsync(() -> getDetails(request.getStreamName()), service);
        } finally {
            service.shutdown();
        }
    }

    private GetStreamDetailsResponse getDetails(String streamName) {
        if (StringUtils.isBlank(streamName)) {
            throw new StreamServiceException(ExceptionType.STREAM_MUST_HAVE_NAME);
        }
        // try-with-resources closes the admin client on every path, including the exceptions
        // thrown below.
        try (AdminClient adminClient = kafkaServer.getAdminClient()) {
            TopicDescription description =
                    adminClient.describeTopics(Collections.singleton(streamName)).all().get().get(streamName);
            ConfigResource topic = new ConfigResource(ConfigResource.Type.TOPIC, streamName);
            Config config = adminClient.describeConfigs(Collections.singleton(topic)).all().get().get(topic);
            Map<String, String> settings = new LinkedHashMap<>();
            if (config != null) {
                for (ConfigEntry entry : config.entries()) {
                    settings.put(entry.name(), entry.value());
                }
            }
            // Only the first listed partition is read. For example, three partitions whose first
            // has replicas [1, 2, 3] give 3. No partitions give 0 instead of an
            // IndexOutOfBoundsException from get(0).
            int replicationFactor = description.partitions().isEmpty() ? 0 : description.partitions().get(0).replicas().size();
            return new GetStreamDetailsResponse(streamName, description.partitions().size(), replicationFactor, settings);
        } catch (ExecutionException e) {
            // get() wraps the broker's error, so the cause is translated together with the stream
            // name.
            throw StreamServiceExceptions.translate(e.getCause(), streamName);
        } catch (InterruptedException e) {
            // Catching InterruptedException cleared the thread's interrupt flag, and this sets it
            // again.
            Thread.currentThread().interrupt();
            throw new StreamServiceException(ExceptionType.INTERRUPTED_EXECUTION);
        }
    }
}
