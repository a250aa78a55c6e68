/*
 * Gathers queue processor metrics around each message run. The constructor registers three
 * handlers that run in registration order. The duration handler acts only after execution, while
 * the general and idle-state handlers act both before and after. Each handler looks up its metrics
 * through a QueueProcessorMetricKey built from the processor name, ruleset name and ruleset
 * version. The post handlers rely on the context already being closed, so execution time is
 * readable.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.handlers;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.BaseQueueProcessorInfo;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.ProducerInfo;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.QPExecutionContext;
import com.lanritec.dsm.dnode.impl.dataset.kafka.metrics.KafkaSaveMetrics;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.PreExecutionHandler;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.IdleStateMetric;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPActivityMetricKey;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPGeneralMetrics;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QueueProcessorMetricKey;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

public class QueueProcessorUsageMonitor extends CompoundExecutionHandler<QueueProcessorExecutionConfig, QPExecutionContext> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A Kafka save metric matches a processor when its configured name is this prefix plus the
     * upper-cased processor name, for example "orders" gives "datasets.stream.ORDERS".
     */
    private static final String KAFKA_METRICS_KEY_PREFIX = "datasets.stream.";

    public QueueProcessorUsageMonitor(QPMetricsManager metricsManager, Metrics metrics) {
        // Added as post-only because duration is known only after execution.
        addPostHandler(new ExecDurationMetricsHandler(metricsManager));
        addHandler(new GeneralMetricsHandler(metricsManager, metrics));
        addHandler(new GeneralMetricsIdleStateHandler(metricsManager));
    }

    @VisibleForTesting
    static abstract class MetricsHandler {
        protected final QPMetricsManager metricsManager;

        protected MetricsHandler(QPMetricsManager metricsManager) {
            this.metricsManager = metricsManager;
        }

        /**
         * The key is rebuilt for every call from the config's queue processor info, so all
         * handlers resolve the same metric group for the same processor and ruleset.
         */
        protected QueueProcessorMetricKey getQpMetricKey(QueueProcessorExecutionConfig config) {
            BaseQueueProcessorInfo queueProcessorInfo = config.getQueueProcessorInfo();
            return new QueueProcessorMetricKey(queueProcessorInfo.getProcessorName(), queueProcessorInfo.getRuleSetName(),
                    queueProcessorInfo.getRuleSetVersion());
        }
    }

    @VisibleForTesting
    static final class ExecDurationMetricsHandler extends MetricsHandler implements PostExecutionHandler<QPExecutionContext> {


        protected ExecDurationMetricsHandler(QPMetricsManager metricsManager) {
            super(metricsManager);
        }

        @Override
        public void afterExecution(QPExecutionContext context) {
            // Only successful runs feed the duration metric; failed runs are counted by
            // GeneralMetricsHandler instead.
            if (context.completedSuccessfully())
                metricsManager.getExecutionMetricsService().update(getExecDurationMetricKey(context), context.getExecTimeMs());
        }

        private QPActivityMetricKey getExecDurationMetricKey(QPExecutionContext context) {
            // Duration is tracked per consumer activity within the processor key.
            return new QPActivityMetricKey(getQpMetricKey(context.getConfig()), context.getConfig().getConsumerActivityInfo());
        }
    }

    @VisibleForTesting
    static final class GeneralMetricsHandler extends MetricsHandler implements PreExecutionHandler<QueueProcessorExecutionConfig>,
            PostExecutionHandler<QPExecutionContext> {

        private final Metrics platformMetrics;

        protected GeneralMetricsHandler(QPMetricsManager metricsManager, Metrics platformMetrics) {
            super(metricsManager);
            this.platformMetrics = platformMetrics;
        }

        @Override
        public void beforeExecution(QueueProcessorExecutionConfig config) {
            final QPGeneralMetrics generalMetrics = metricsManager.getGeneralMetricsService().getGeneralMetricsForQP(getQpMetricKey(config));
            // Wait time is the gap from enqueue to pickup, for example enqueued at 1000 and picked
            // up at 1250 gives 250 ms.
            long waitTime = System.currentTimeMillis() - config.getEnqueueTimestamp();

            // A negative gap, meaning the enqueue timestamp is later than the local clock, is not
            // recorded.
            if (waitTime >= 0)
                generalMetrics.updateMessageWaitTime(waitTime);

            // The message size metric is attached only when a matching Kafka save metric exists
            // among the platform metrics.
            getMessageSizeSnapshotSupplier(config.getProcessorName())
                    .ifPresent(snapshotSupplier -> generalMetrics.attachExistingMetric("messageSize", snapshotSupplier));
        }

        private Optional<Supplier<MetricSnapshot>> getMessageSizeSnapshotSupplier(String processorName) {
            // Scans all platform metrics and takes the first KafkaSaveMetrics whose configured
            // name matches. The returned supplier reads the payload size each time it is called
            // rather than once.
            return StreamSupport.stream(platformMetrics.spliterator(), false)
                    .filter(KafkaSaveMetrics.class::isInstance)
                    .filter(metric -> getKafkaSaveMetricsKey(processorName).equals(metric.configuration().name()))
                    .map(KafkaSaveMetrics.class::cast)
                    .<Supplier<MetricSnapshot>>map(kafkaMetrics -> kafkaMetrics::getPayloadSize)
                    .findFirst();
        }

        private static String getKafkaSaveMetricsKey(String processorName) {
            return KAFKA_METRICS_KEY_PREFIX + processorName.toUpperCase();
        }

        @Override
        public void afterExecution(QPExecutionContext context) {

            final QueueProcessorExecutionConfig executionConfig = context.getConfig();
            final QPGeneralMetrics metricGroup = metricsManager.getGeneralMetricsService().getGeneralMetricsForQP(getQpMetricKey(executionConfig));

            // Success marks the message processed and records its execution time; any failure only
            // increments the fail counter.
            if (context.completedSuccessfully()) {

                metricGroup.markMessageProcessedSuccessfully();
                metricGroup.updateConsumerActivityExecutionTime(context.getExecTimeMs());

            } else {
                metricGroup.incrementExecutionFailCounter();
            }

            ProducerInfo producerInfo = executionConfig.getProducerInfo();
            // Only when the producer recorded an activity step context is it copied into an
            // ActivityExecutionContext and counted as the enqueuing activity.
            producerInfo.getActivityStepExecutionContext().map(stepContext -> new ActivityExecutionContext(stepContext.getClassName(),
                    stepContext.getActivityName(), stepContext.getRuleSetName(), stepContext.getRuleSetVersion(), stepContext.getCircumstance()))
                    .ifPresent(metricGroup::markMessageEnqueuedByActivity);

            ClipboardPage messageContentPage = executionConfig.getMessageContentPage();
            metricGroup.markMessageClassEnqueued(messageContentPage.getClassName());
            // Uses getStringIfPresent, so a page without pzInsKey does not fail here.
            metricGroup.markMessageEnqueuedWithPzInsKey(getInsKey(messageContentPage));
        }

        private static String getInsKey(ClipboardPage aItemPage) {
            return aItemPage.getStringIfPresent("pzInsKey");
        }
    }

    @VisibleForTesting
    static final class GeneralMetricsIdleStateHandler extends MetricsHandler implements PreExecutionHandler<QueueProcessorExecutionConfig>,
            PostExecutionHandler<QPExecutionContext> {

        /**
         * Shared between the before and after calls on this one handler instance; it is set by
         * beforeExecution and read by afterExecution.
         */
        private IdleStateMetric idleStateMetric;

        protected GeneralMetricsIdleStateHandler(QPMetricsManager metricsManager) {
            super(metricsManager);
        }

        @Override
        public void beforeExecution(QueueProcessorExecutionConfig config) {
            idleStateMetric = metricsManager.getGeneralMetricsService().getGeneralMetricsForQP(getQpMetricKey(config)).getIdleStateMetric();
            idleStateMetric.markTaskStarted();
        }

        @Override
        public void afterExecution(QPExecutionContext context) {
            // The null check covers an afterExecution call with no earlier beforeExecution on this
            // instance.
            if (idleStateMetric != null) {
                idleStateMetric.markTaskFinished();
            }
        }
    }

}
