package com.lanritec.dsm.dnode.impl.dataset.kafka;

import com.lanritec.dsm.dnode.api.metrics.Counter;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.metrics.Stopwatch;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains metrics about an operation performed on a Kafka cluster.
 */
public class KafkaOperationPerformance {

    private final Stopwatch startTime;
    private final Counter recordsCount;
    private final Counter bytes;
    private final Counter totalLatency;
    private final PerformanceMetrics metrics;
    private final Stopwatch serializationLatency;
    private final Stopwatch deserializationLatency;

    private final Map<Integer, Exception> failedIndexes;

    /**
     * All counters and stopwatches come from the given metrics, so its values appear under these
     * names there.
     */
    public KafkaOperationPerformance(PerformanceMetrics metrics) {
        this.metrics = metrics;
        bytes = metrics.getCounter("Bytes processed");
        // The operation clock starts at construction, so elapsed time covers everything until
        // stop() is called.
        startTime = metrics.getStopwatch("Operation start time").start();
        totalLatency = metrics.getCounter("Total latency");
        recordsCount = metrics.getCounter("Records count");
        serializationLatency = metrics.getStopwatch("Serialization latency");
        deserializationLatency = metrics.getStopwatch("Deserialization latency");
        failedIndexes = new HashMap<>();
    }

    public void startSerialization() {
        serializationLatency.start();
    }

    public void stopSerialization() {
        // Stopping only when running lets stop be called twice, or without a prior start, with no
        // effect.
        if (serializationLatency.isRunning()) {
            serializationLatency.stop();
        }
    }

    public void startDeserialization() {
        deserializationLatency.start();
    }

    public void stopDeserialization() {
        if (deserializationLatency.isRunning()) {
            deserializationLatency.stop();
        }
    }

    /**
     * Records the result of processing a single record.
     * @param index index of record in batch
     * @param latency roundtrip time taken to produce/consume record from Kafka cluster.
     * @param bytes total bytes processed over the wire.
     * @param exception exception (if any) while processing of this record on the cluster. This has to be null if nothing exceptionally happened.
     */
    public void addRecord(int index, int latency, int bytes, Exception exception) {
        // Every call counts as a record, failed or not, so the count and totals include failures.
        recordsCount.incrementAndGet();
        this.bytes.addAndGet(bytes);
        totalLatency.addAndGet(latency);
        if(exception != null) {
            addFailedRecord(index, exception);
        } else {
            removeFromFailedRecords(index);
        }
    }

    public void stop() {
        startTime.stop();
    }

    private void addFailedRecord(int index, Exception exception) {
        failedIndexes.put(index, exception);
    }

    private void removeFromFailedRecords(int index) {
        if(failedIndexes != null) {
            failedIndexes.remove(index);
        }
    }

    public long getRecordsCount() {
        return recordsCount.get();
    }

    public long getBytes() {
        return bytes.get();
    }

    public long getTotalLatency() {
        return totalLatency.get();
    }

    public long getElapsed() {
        // Divides nanoseconds by one million; for example 2,000,000 ns becomes 2.
        return startTime.getElapsedNanos() / 1000000;
    }

    public Map<Integer, Exception> getFailedIndexes() {
        // This is the live map, not a copy; changes made by callers affect this object.
        return failedIndexes;
    }

    public PerformanceMetrics getMetrics() {
        return metrics;
    }
}
