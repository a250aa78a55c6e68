/*
 * Deletes a stream's topic off the caller's thread. execute runs dropStream on a one-thread
 * executor that is shut down right after submission. dropStream rejects a blank name, asks the
 * admin client to delete the topic and waits for the result, so a returned response always says
 * true. A failure becomes the future's exception, not a false response.
 */
package com.lanritec.fnx.stream.spi.impl.processor.delete;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.processor.StreamServiceExceptions;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;
import com.lanritec.fnx.stream.spi.response.DeleteStreamResponse;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * Drops a stream: deletes its topic with all its records.
 */
public class DropStreamRequestProcessor implements DeleteStreamRequestProcessor {

    private final KafkaServer kafkaServer;

    /**
     * Package-private, so only code in this package can create the processor.
     */
    DropStreamRequestProcessor(KafkaServer kafkaServer) {
        this.kafkaServer = kafkaServer;
    }

    @Override
    public CompletableFuture<DeleteStreamResponse> execute(DeleteStreamRequest request) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            return CompletableFuture.supplyAsync(() -> dropStream(request.getStreamName()), service);
        } finally {
            service.shutdown();
        }
    }

    private DeleteStreamResponse dropStream(String streamName) {
        // A null, empty or whitespace-only name is rejected before any admin client is opened.
        if (streamName == null || streamName.trim().isEmpty()) {
            throw new StreamServiceException(ExceptionType.STREAM_MUST_HAVE_NAME);
        }
        try (AdminClient adminClient = kafkaServer.getAdminClient()) {
            // get() blocks the worker thread until the broker has answered the deletion. A broker
            // failure arrives here as an ExecutionException.
            adminClient.deleteTopics(Collections.singleton(streamName)).all().get();
            return new DeleteStreamResponse(true);
        } catch (ExecutionException e) {
            throw StreamServiceExceptions.translate(e.getCause(), streamName);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The InterruptedException is kept as the cause here, while
            // GetStreamDetailsRequestProcessor drops it.
            throw new StreamServiceException(ExceptionType.INTERRUPTED_EXECUTION, e);
        }
    }
}
