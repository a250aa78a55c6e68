/*
 * Answers a get-all-streams request asynchronously. execute hands listStreams to a new
 * single-thread executor and returns its future; listStreams opens an AdminClient, reads the topic
 * names, sorts them and wraps them in a response. Failures complete that future exceptionally.
 */
package com.lanritec.fnx.stream.spi.impl.processor;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.request.GetAllStreamsRequest;
import com.lanritec.fnx.stream.spi.response.GetAllStreamsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * Lists the names of the streams (topics) of the broker, sorted; Kafka's internal topics are not
 * streams.
 */
public class GetAllStreamsRequestProcessor implements RequestProcessor<GetAllStreamsRequest, GetAllStreamsResponse> {

    private final KafkaServer kafkaServer;

    public GetAllStreamsRequestProcessor(KafkaServer kafkaServer) {
        this.kafkaServer = kafkaServer;
    }

    @Override
    public CompletableFuture<GetAllStreamsResponse> execute(GetAllStreamsRequest request) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            return CompletableFuture.supplyAsync(this::listStreams, service);
        } finally {
            // shutdown() still lets the submitted task run before the thread ends, so each request
            // uses one thread once and leaves none behind.
            service.shutdown();
        }
    }

    private GetAllStreamsResponse listStreams() {
        // A client is opened for each listing and closed on every path.
        try (AdminClient adminClient = kafkaServer.getAdminClient()) {
            // listTopics() without options leaves out Kafka's internal topics; get() blocks the
            // executor thread until the names arrive.
            List<String> streams = new ArrayList<>(adminClient.listTopics().names().get());
            Collections.sort(streams);
            return new GetAllStreamsResponse(streams);
        } catch (ExecutionException e) {
            // The ExecutionException's cause is passed to StreamServiceExceptions.translate, and
            // the result is thrown.
            throw StreamServiceExceptions.translate(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the failure is reported as INTERRUPTED_EXECUTION.
            Thread.currentThread().interrupt();
            throw new StreamServiceException(ExceptionType.INTERRUPTED_EXECUTION);
        }
    }
}
