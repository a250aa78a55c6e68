/*
 * Counts failures in Dropwizard Metrics meters: each call to mark records one event on a
 * service-wide error meter and one on a meter for the operation and error type. Per-operation
 * Meters holders are created lazily in a concurrent map, and each holder lazily creates its
 * per-type meters, so a meter name is built only when that operation and type first fail.
 */
package com.lanritec.fnx.stream.spi.impl.metric.request;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.model.Operation;

import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

public class ErrorCollector {

    private static final String REQUEST_ERROR_PER_SEC = "type=RequestMetrics,name=ErrorsPerSec,request=%s,error=";
    private static final String ERRORS_PER_SEC = "type=Service,name=ErrorsPerSec";

    private final Map<Operation, Meters> operationErrorMeters;
    private final Meter errorMeter;
    private final MetricRegistry metricRegistry;

    public ErrorCollector(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
        this.errorMeter = metricRegistry.meter(String.format(ERRORS_PER_SEC));
        this.operationErrorMeters = new ConcurrentHashMap<>();
    }

    public void mark(Operation operation, Throwable exception) {
        operationErrorMeters.computeIfAbsent(operation, o -> new Meters(String.format(REQUEST_ERROR_PER_SEC, operation.name())))
                .mark(getExceptionType(exception));
        errorMeter.mark();
    }

    /**
     * Only an exact class match reads the service exception's type, so a subclass of
     * StreamServiceException is reported by its simple class name. CompletionException is
     * unwrapped recursively, so a failure carried through a CompletableFuture is labelled by its
     * underlying cause.
     */
    private String getExceptionType(Throwable exception) {
        if (exception.getClass() == StreamServiceException.class) {
            return ((StreamServiceException) exception).getType().name();
        } else if (exception instanceof CompletionException) {
            return getExceptionType(exception.getCause());
        } else {
            return exception.getClass().getSimpleName();
        }
    }

    private class Meters {
        private Map<String, Meter> meterMap;
        private String name;

        Meters(String request) {
            meterMap = new ConcurrentHashMap<>();
            name = request;
        }

        void mark(String type) {
            meterMap.computeIfAbsent(type, e -> metricRegistry.meter(name + type)).mark();
        }
    }
}
