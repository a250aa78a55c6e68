/*
 * Collects the general health metrics of one queue processor. These are the queue, broken and
 * scheduled counts, processing and wait times, success throughput, the failure count, idle state
 * and per-key occurrence counters, each registered as a child metric under its own binding name.
 * Callers feed it through the update and mark methods. snapshot() then gathers every child
 * snapshot, plus any attached snapshot suppliers, into one immutable view. Instances come only
 * from Builder.create(), which checks the rule set identity and a positive measurement window
 * before the constructor registers the children.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.metrics.Counter;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class QPGeneralMetrics extends QPMetrics
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String MESSAGE_PROCESSING_TIME_BINDING = "messageProcessingTime";
    static final String THROUGHPUT_BINDING = "throughput";
    private static final String IDLE_TIME_BINDING = "idleTime";
    static final String MESSAGE_WAIT_TIME_BINDING = "messageWaitTime";
    public static final String MESSAGE_SIZE_BINDING = "messageSize";
    static final String QUEUE_SIZE_BINDING = "queueSize";
    static final String BROKEN_MESSAGE_COUNT_BINDING = "brokenMessageCount";
    static final String SCHEDULED_MESSAGE_COUNT_BINDING = "scheduledMessageCount";
    private static final String PZ_INS_KEY_COUNTER_BINDING = "pzInsKeyCounter";
    private static final String MESSAGE_CLASS_COUNTER_BINDING = "messageClassCounter";
    private static final String ENQUEUED_BY_ACTIVITY_COUNTER_BINDING = "enqueuedByActivityCounter";
    static final String ACTIVITY_FAIL_COUNTER_BINDING = "activityFailCounter";

    /**
     * Extra snapshot suppliers, keyed by the name each result appears under in a snapshot, filled
     * by attachExistingMetric after construction.
     */
    private final Map<String, Supplier<MetricSnapshot>> existingMetricsToAttach;

    private final SimpleAggregator queueSize;
    private final SimpleAggregator brokenMessageCount;
    private final SimpleAggregator scheduledMessageCount;
    private final SimpleAggregator messageProcessingTime;
    private final Counter activityFailCounter;

    private final QPRateMeter throughput;
    private final IdleStateMetric idleStateMetric;
    private final SimpleAggregator messageWaitTime;
    private final OccurrenceCounter<String> pzInsKeyCounter;
    private final OccurrenceCounter<String> messageClassCounter;
    private final OccurrenceCounter<ActivityExecutionContext> enqueuedByActivityCounter;

    private QPGeneralMetrics(Builder builder)
    {
        super(builder);

        // Copied into a new map so that later attachExistingMetric calls never write into the
        // builder's own map.
        existingMetricsToAttach = Maps.newHashMap(builder.existingMetricToAttach);

        // The three queue counts are built with excludeSumInMeasurements, while the two time
        // aggregators below carry a millisecond unit instead.
        queueSize = registerIfAbsent(QUEUE_SIZE_BINDING, () -> SimpleAggregator.builder().excludeSumInMeasurements());
        brokenMessageCount = registerIfAbsent(BROKEN_MESSAGE_COUNT_BINDING, () -> SimpleAggregator.builder().excludeSumInMeasurements());
        scheduledMessageCount = registerIfAbsent(SCHEDULED_MESSAGE_COUNT_BINDING, () -> SimpleAggregator.builder().excludeSumInMeasurements());
        messageProcessingTime = registerIfAbsent(MESSAGE_PROCESSING_TIME_BINDING, () -> SimpleAggregator.builder().unit(Quantity.Time.MILLISECONDS));
        activityFailCounter = registerIfAbsent(ACTIVITY_FAIL_COUNTER_BINDING, Counter::builder);

        throughput = registerIfAbsent(THROUGHPUT_BINDING, QPRateMeter::builder);
        // Idle state uses the window size and unit given to builder(...); create() has already
        // rejected a window size of zero or less.
        idleStateMetric = registerIfAbsent(IDLE_TIME_BINDING, () -> new IdleStateMetric.Builder(builder.measurementWindowSize, builder.measurementWindowUnit));

        messageWaitTime = registerIfAbsent(MESSAGE_WAIT_TIME_BINDING, () -> SimpleAggregator.builder().unit(Quantity.Time.MILLISECONDS));
        pzInsKeyCounter = registerIfAbsent(PZ_INS_KEY_COUNTER_BINDING, OccurrenceCounter::builder);
        messageClassCounter = registerIfAbsent(MESSAGE_CLASS_COUNTER_BINDING, OccurrenceCounter::builder);
        enqueuedByActivityCounter = registerIfAbsent(ENQUEUED_BY_ACTIVITY_COUNTER_BINDING, OccurrenceCounter::builder);
    }

    public static Builder builder(long windowSize, TimeUnit timeUnit)
    {
        return new Builder(windowSize, timeUnit);
    }

    /**
     * Feeds one sample to each of the three queue aggregators per call, so all three are updated
     * from the same moment.
     */
    public void updateQueueMetrics(long queueSize,
                                   long brokenMessages,
                                   long scheduledMessages
    )
    {
        this.queueSize.update(queueSize);
        brokenMessageCount.update(brokenMessages);
        scheduledMessageCount.update(scheduledMessages);
    }

    public void updateConsumerActivityExecutionTime(long execTimeMs)
    {
        messageProcessingTime.update(execTimeMs);
    }

    public void markMessageProcessedSuccessfully()
    {
        throughput.mark();
    }

    public void incrementExecutionFailCounter()
    {
        activityFailCounter.inc();
    }

    public IdleStateMetric getIdleStateMetric()
    {
        return idleStateMetric;
    }

    public void updateMessageWaitTime(long waitTimeMs)
    {
        messageWaitTime.update(waitTimeMs);
    }

    /**
     * Keys that fail StringUtils.isNotBlank are dropped without counting, so they never become
     * counter entries.
     */
    public void markMessageEnqueuedWithPzInsKey(String pzInsKey)
    {
        if (StringUtils.isNotBlank(pzInsKey))
        {
            pzInsKeyCounter.increment(pzInsKey);
        }
    }

    public void markMessageClassEnqueued(String messageClass)
    {
        if (StringUtils.isNotBlank(messageClass))
        {
            messageClassCounter.increment(messageClass);
        }
    }

    /**
     * Unlike the two string counters, the producer context is passed to the counter without any
     * check.
     */
    public void markMessageEnqueuedByActivity(ActivityExecutionContext producerActivity)
    {
        enqueuedByActivityCounter.increment(producerActivity);
    }

    /**
     * A second call with the same name replaces the earlier supplier. A null name or supplier is
     * accepted here, but the ImmutableMap copy in existingMetricsToAttach() throws
     * NullPointerException at snapshot time.
     */
    public void attachExistingMetric(String name, Supplier<MetricSnapshot> snapshotSupplier)
    {
        existingMetricsToAttach.put(name, snapshotSupplier);
    }

    /**
     * Returns an immutable copy, so the snapshot iterates the set of entries present at the moment
     * of copying.
     */
    protected final Map<String, Supplier<MetricSnapshot>> existingMetricsToAttach()
    {
        return ImmutableMap.copyOf(existingMetricsToAttach);
    }

    @Override
    public QPGeneralMetrics.Snapshot snapshot()
    {
        return new QPGeneralMetrics.Snapshot(this);
    }

    public static class Snapshot extends AbstractSnapshot<QPGeneralMetrics>
    {
        protected Snapshot(QPGeneralMetrics metrics)
        {
            super(metrics);
        }

        /**
         * Runs from the AbstractSnapshot constructor and adds one entry per attached supplier,
         * calling each supplier once. An attached name equal to a child snapshot's name makes
         * build() throw IllegalArgumentException for a duplicate key.
         */
        @Override
        protected Map<String, MetricSnapshot> retrieveAllSnapshots(QPGeneralMetrics metrics)
        {
            final ImmutableMap.Builder<String, MetricSnapshot> snapshotsBuilder = ImmutableMap.builder();
            snapshotsBuilder.putAll(super.retrieveAllSnapshots(metrics));

            metrics.existingMetricsToAttach()
                    .forEach((name, snapshotSupplier) -> snapshotsBuilder.put(name, snapshotSupplier.get()));

            return snapshotsBuilder.build();
        }
    }

    /**
     * {@linkplain com.lanritec.platform.metrics.MetricBuilder} for {@linkplain QPGeneralMetrics}.
     */
    public static class Builder extends QPMetrics.AbstractBuilder<QPGeneralMetrics>
    {
        private final Map<String, Supplier<MetricSnapshot>> existingMetricToAttach;
        private final long measurementWindowSize;
        private final TimeUnit measurementWindowUnit;

        /**
         * Window size and unit are stored unchecked here; validation waits for create().
         */
        public Builder(long windowSize, TimeUnit timeUnit){
            this.existingMetricToAttach = Maps.newHashMap();
            this.measurementWindowSize = windowSize;
            this.measurementWindowUnit = timeUnit;
        }

        @Override
        public QPGeneralMetrics create()
        {
            // Both checks throw IllegalArgumentException: the first for a blank rule set name or
            // version, the second for a window size of 0 or less.
            assertQPRuleSet();
            Preconditions.checkArgument(measurementWindowSize > 0);
            return new QPGeneralMetrics(this);
        }
    }
}
