package com.lanritec.dsm.dnode.impl.dataflow;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.lanritec.dsm.dnode.api.BatchRecordException;
import com.lanritec.dsm.dnode.api.dataflow.ResilienceStrategy;
import com.lanritec.dsm.dnode.api.dataset.operation.features.LegacyPartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Basic resilience handler, which maintains a count of processed records,
 * and indicates whether the flush is necessary based on configuration
 * of the threshold, which can be either based on time elapsed since last flush,
 * or the number of records completed since last flush.
 *
 * 
 * @param <T> the type of input processed by this resilience strategy
 */
public abstract class BasicFlushableResilienceStrategy<T> implements ResilienceStrategy<T> {

    /**
     * Number of onNext calls since the last state flush that triggers another flush.
     */
    private final int flushThreshold;
    private final long flushTimeout;
    private final long metricsFlushTimeout;

    private final Ticker ticker;
    private int count;
    /**
     * In ticker units; the timeouts are compared against differences of ticker.read(), so they
     * must be in the same unit.
     */
    private long lastFlushTime;
    private long lastMetricsUpdatedTime;
    private int metricsThreshold;
    private int metricsCount;

    /**
     * Creates the resilience strategy configured with time-based threshold.
     * Calculates the elapsed time between successive flush requests, where
     * the elapsed time is read as a difference of two invocations of
     * {@link Ticker#read()}.
     * @param flushThreshold number of records to consider for flushing the state
     * @param flushTimeout the amount of time to count before triggering the flush
     * @param ticker the ticker to use when performing the measurements
     */
    public BasicFlushableResilienceStrategy(int flushThreshold, long flushTimeout, Ticker ticker, int metricsThreshold, long metricsUpdateTimeout) {
        this.flushThreshold = flushThreshold;
        this.metricsThreshold = metricsThreshold;
        this.flushTimeout = flushTimeout;
        this.metricsFlushTimeout = metricsUpdateTimeout;
        this.ticker = ticker;
        // Both timers start at construction, so the first time-based flush is measured from here.
        lastFlushTime = ticker.read();
        lastMetricsUpdatedTime = lastFlushTime;
    }

    /**
     * Checks whether either the metrics or the state needs to be flushed.
     * @return <code>true</code> if a flush is required, <code>false</code> otherwise
     */
    @Override
    public boolean checkFlushRequired() {
        // Short-circuits: when metrics need a flush, the state check and its ticker read are
        // skipped.
        return checkMetricsFlushRequired() || checkStateFlushRequired();
    }

    public boolean checkMetricsFlushRequired() {
        // True when either the count or the elapsed time reaches its limit. Counts are not capped,
        // so with no resets an int can overflow to a negative value and only the timeout still
        // fires.
        return metricsCount >= metricsThreshold || (ticker.read() - lastMetricsUpdatedTime) >= metricsFlushTimeout;
    }

    public boolean checkStateFlushRequired() {
        boolean flushRequired = count >= flushThreshold ||
                (ticker.read() - lastFlushTime) >= flushTimeout;
        return flushRequired;
    }

    @Override
    public void onNext(PublicAPI tools, T inputRecord) {
        // Both counters go up together; each is reset only by its own flush method.
        this.count++;
        this.metricsCount++;
    }

    @Override
    public void onFlush(PublicAPI tools) {
        // Resets only the state counters; metrics are reset separately by onMetricsFlush.
        count = 0;
        lastFlushTime = ticker.read();
    }

    @Override
    public void forceFlush(PublicAPI tools) {
        onFlush(tools);
    }

    public void onMetricsFlush(PublicAPI tools) {
        metricsCount = 0;
        lastMetricsUpdatedTime = ticker.read();
    }

    @Override
    public void onProcessingStarted(PublicAPI tools, Thread processingThread) {
        // do nothing
    }

    protected Function<T, String> partitionsSupplier(final PartitioningFeature partitioningFeature) {

        return new Function<T, String>() {
            @Override
            @Nullable
            public String apply(@Nullable final T input) {
                Optional<PartitioningFeature.Partition> possiblePartition = partitioningFeature.partition(input);
                // Legacy partitioning always maps a record to the all-partitions value. The
                // per-record partition is still computed above, but its result is ignored.
                if(partitioningFeature instanceof LegacyPartitioningFeature) {
                    return partitioningFeature.all().asString();
                }
                // For other partitioning features, a record with no partition throws
                // IllegalArgumentException.
                Preconditions.checkArgument(possiblePartition.isPresent(), "Cannot extract partition from input record");
                return possiblePartition.get().asString();
            }
        };
    }

    /**
     * Extracts the number of exception in the {@link Throwable}, might be wrapped in a {@link BatchRecordException}
     * with nested exceptions, e.g. caused by batch processing failure
     * @param throwable a exception to extract number of thrown exceptions from
     * @return number of exceptions wrapped in the throwable
     */
    protected static int extractExceptionsCount(Throwable throwable) {
        // A null throwable, reached at the end of a cause chain, counts as one exception. For
        // example, a batch of three plain exceptions gives 3, and an empty batch gives 0.
        if(throwable == null) {
            return 1;
        } else if(throwable instanceof BatchRecordException) {
            int total = 0;
            for (Exception exception : ((BatchRecordException) throwable).getIndividualRecordExceptions()) {
                total += extractExceptionsCount((Throwable) exception);
            }
            return total;
        } else {
            // Walks the cause chain, so an exception that wraps a batch is counted as that batch.
            return extractExceptionsCount(throwable.getCause());
        }
    }
}
