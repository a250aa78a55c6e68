/*
 * Guards polling, publisher creation and publishing on the run metrics stream behind a cached
 * availability check. The check tries to create the compacted system stream with a one-second
 * timeout and caches the answer for sixty seconds. An unexpected exception in any of the three
 * operations replaces the cache, so the next call checks again at once. Failures are logged and
 * turned into empty or no results rather than thrown, and when the stream is unavailable poll
 * waits through the injected consumer before returning.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.fnx.stream.api.PollingSubscriber;
import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.PublisherMessage;
import com.lanritec.fnx.stream.api.SendMessagesResult;
import com.lanritec.fnx.stream.api.SendResult;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.api.SubscriberMessage;
import com.lanritec.fnx.stream.api.config.PublisherConfig;
import com.lanritec.platform.stream.StreamCategory;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowMetricsStreamWrapper {

    private static final Logger log = LoggerFactory.getLogger(DataFlowMetricsStreamWrapper.class);
    private final StreamAPI streamAPI;
    /**
     * Receives the requested poll duration in seconds when the stream is unavailable, so polling
     * loops pause instead of spinning.
     */
    private final IntConsumer pollFailConsumer;
    /**
     * Volatile because reinitializeSupplier swaps it from whichever thread hit the failure, and
     * other threads must see the new cache.
     */
    private volatile BooleanSupplier isMetricsStreamAvailable;

    @Inject
    public DataFlowMetricsStreamWrapper(StreamAPI streamAPI) {
        // Default pause sleeps the requested seconds; on interrupt it restores the interrupt flag
        // and rethrows unchecked, which poll's catch turns into a warning and a fresh check.
        this(streamAPI, duration -> {
            try {
                TimeUnit.SECONDS.sleep(duration);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw Throwables.propagate(e);
            }
        });
    }

    @VisibleForTesting
    public DataFlowMetricsStreamWrapper(StreamAPI streamAPI, IntConsumer pollFailConsumer) {
        this.streamAPI = streamAPI;
        this.pollFailConsumer = pollFailConsumer;
        this.isMetricsStreamAvailable = initializeSupplier();
    }

    /**
     * Creates a supplier that checks whether the metrics stream is available, memoized for one minute.
     */
    private BooleanSupplier initializeSupplier() {
        return Suppliers.memoizeWithExpiration(() -> {
            try {
                // Creating the stream doubles as the probe; a timeout or failure here yields false
                // for the next sixty seconds.
                streamAPI.create().stream("df_run_metrics", StreamCategory.COMPACTED_SYSTEM.getName()).get(1000, TimeUnit.MILLISECONDS);
                return true;
            } catch (Exception e) {
                log.info("Failed to create stream subscription, assuming stream is not available. Will try again in 1 minute", e);
                return false;
            }
        }, TimeUnit.SECONDS.toMillis(60), TimeUnit.MILLISECONDS)::get;
    }

    void reinitializeSupplier() {
        log.info("Reinitializing stream metrics available supplier as unexpected exception occurred");
        // A fresh memoizer holds no cached value, so the next getAsBoolean probes the stream again
        // instead of reusing up to sixty seconds of an earlier true.
        this.isMetricsStreamAvailable = initializeSupplier();
    }


    public List<SubscriberMessage> poll(PollingSubscriber pollingSubscriber, int durationSec) {
        try {
            if (!isMetricsStreamAvailable.getAsBoolean()) {
                log.info("Cannot poll messages as stream is unavailable.");
                // Example: poll(subscriber, 5) with the stream down waits five seconds through the
                // consumer, then returns an empty list.
                pollFailConsumer.accept(durationSec);
                return Collections.emptyList();
            }
            return pollingSubscriber.poll(durationSec);
        } catch (Exception e) {
            log.warn("Unable to poll data flow metrics stream, check that the stream service is available", e);
            reinitializeSupplier();
        }
        return Collections.emptyList();
    }

    public Optional<Publisher> getPublisher(PublisherConfig publisherConfig, String publisherName, long timeoutMillis) {
        try {
            if (!isMetricsStreamAvailable.getAsBoolean()) {
                log.info("Cannot retrieve publisher as stream is unavailable.");
                return Optional.empty();
            }
            return Optional.of(streamAPI
                    .create()
                    .publisher(publisherName, publisherConfig)
                    .get(timeoutMillis, TimeUnit.MILLISECONDS));

        } catch (Exception e) {
            log.warn("Unable to create publisher for data flow metrics, check that the stream service is available", e);
            reinitializeSupplier();
        }
        return Optional.empty();
    }

    /**
     * Publishes the metrics asynchronously.
     */
    public void publish(Publisher publisher, String runId, String nodeId, DataFlowMetrics aggregatedMetrics) {
        if (!isMetricsStreamAvailable.getAsBoolean()) {
            log.info("Cannot publish data flow metrics to stream as stream is unavailable");
            return;
        }
        try {
            publisher.send(PublisherMessage.create()
                    //the key holds both runId and nodeId
                    .withKey(createKey(runId, nodeId))
                    //tag the message with the run id
                    .tagged(runId)
                    .withPayload(bytesFromString(aggregatedMetrics.asJson(false)))
            ).thenAccept((SendMessagesResult result) -> {
                // Failures reported per message in the async result are only logged; unlike
                // exceptions thrown while sending, they do not reset the availability cache.
                for (SendResult sendResult : result.getResults()) {
                    if (!sendResult.wasSuccessful()) {
                        log.error("Exception while publishing data flow metrics for run [{}]", runId, sendResult.getException());
                        continue;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Published metrics for run [{}] last updated at [{}]", runId, aggregatedMetrics.getLastUpdateTime());
                    }
                }
            });
        } catch (Exception e) {
            log.warn("Unable to send MetricsMessage for run [{}] on node [{}], check that the stream service is available", runId, nodeId, e);
            reinitializeSupplier();
        }
    }

    private byte[] createKey(String runId, String nodeId) {
        // Example: run "R1" and node "N2" give the UTF-8 bytes of "R1!=!N2".
        return (runId
                .concat("!=!")
                .concat(nodeId)).getBytes(Charsets.UTF_8);
    }

    private byte[] bytesFromString(String input) {
        return input.getBytes(Charsets.UTF_8);
    }


}
