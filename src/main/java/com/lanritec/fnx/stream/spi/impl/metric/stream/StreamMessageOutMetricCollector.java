/*
 * Records outgoing messages per stream: each count call adds the message size in bytes to a
 * histogram and marks a rate meter. Both metrics are created on first use and cached in concurrent
 * maps keyed by stream name.
 */
package com.lanritec.fnx.stream.spi.impl.metric.stream;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowArrayReservoir;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class StreamMessageOutMetricCollector {
    /**
     * Histogram statistics cover only samples from the last 30 minutes.
     */
    private static final int SLIDING_WINDOW_TIME_MIN = 30;

    private static final String STREAM_MESSAGE_SIZE = "type=StreamMetrics,name=MessageOutSizeBytes,stream=%s";
    private static final String STREAM_MESSAGE_RATE = "type=StreamMetrics,name=MessageOutPerSec,stream=%s";

    private Map<String, Histogram> messageOutHistograms;
    private Map<String, Meter> messageOutMeter;
    private final MetricRegistry metricRegistry;

    public StreamMessageOutMetricCollector(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
        this.messageOutHistograms = new ConcurrentHashMap<>();
        this.messageOutMeter = new ConcurrentHashMap<>();
    }

    public void count(String stream, long bytes) {
        // Unlike meter, register fails when the name is already in the registry, and the cache
        // keeps it to at most one call per stream within this collector.
        messageOutHistograms
                .computeIfAbsent(stream,
                        o -> metricRegistry.register(String.format(STREAM_MESSAGE_SIZE, stream),
                                new Histogram(
                                        new SlidingTimeWindowArrayReservoir(SLIDING_WINDOW_TIME_MIN, TimeUnit.MINUTES))))
                .update(bytes);

        messageOutMeter.computeIfAbsent(stream, o -> metricRegistry.meter(String.format(STREAM_MESSAGE_RATE, stream)))
                .mark();
    }

}
