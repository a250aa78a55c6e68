/*
 * Marks one request per call on a meter named after the operation, and caches each meter in a
 * concurrent map so name formatting and registry lookup happen once per operation.
 */
package com.lanritec.fnx.stream.spi.impl.metric.request;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.lanritec.fnx.stream.spi.model.Operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestMetricCollector {

    private static final String REQUEST_METRICS = "type=RequestMetrics,name=RequestsPerSec,request=%s";

    private Map<Operation, Meter> operationMeters;
    private final MetricRegistry metricRegistry;

    public RequestMetricCollector(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
        this.operationMeters = new ConcurrentHashMap<>();
    }

    public void mark(Operation operation) {
        // The registry's meter call returns any existing meter of that name, so collectors sharing
        // a registry share counts.
        operationMeters.computeIfAbsent(operation, o -> metricRegistry.meter(String.format(REQUEST_METRICS, operation.name())))
                .mark();
    }
}
