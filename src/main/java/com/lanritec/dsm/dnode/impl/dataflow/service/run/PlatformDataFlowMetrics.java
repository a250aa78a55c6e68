/*
 * Exposes the metrics of each data flow run known to a MetricsMonitoring as gauges: a set of
 * run-level gauges plus four gauges per stage. collect turns monitoring on, registers gauges the
 * first time a run id appears, and unregisters them once monitoring no longer returns metrics for
 * that run. unregisterAll turns monitoring off and drops every listed metric name. Each gauge
 * keeps only the run id and re-reads the current metrics from monitoring whenever it is sampled,
 * falling back to zero when the run is gone. The set of tracked runs is a plain HashSet, so calls
 * must come from one thread at a time.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStageMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.util.DataFlowServiceUtils;
import com.lanritec.platform.metrics.AbstractMetrics;
import com.lanritec.platform.metrics.Gauge;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.Tags;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class PlatformDataFlowMetrics extends AbstractMetrics<MetricConfiguration> {

    /**
     * Characters replaced before a value is used as a tag: comma, equals, colon and double quote.
     */
    private static final Pattern INVALID_JMX_CHARACTERS = Pattern.compile("[,=:\"]");

    private final MetricsMonitoring metricsMonitoring;
    /**
     * Run ids that already have gauges registered; lets collect register each run once and detect
     * runs that have since vanished from monitoring.
     */
    private final Set<String> trackedRuns;
    /**
     * When true, every gauge carries unreachable=yes, and input lag and both thread counts report
     * zero instead of live values.
     */
    private final boolean forUnreachableNodes;

    private PlatformDataFlowMetrics(final Builder builder) {
        super(new MetricConfiguration(builder));
        this.metricsMonitoring = builder.metricsMonitoring;
        this.forUnreachableNodes = builder.forUnreachableNodes;
        this.trackedRuns = new HashSet<>();
    }

    private void add(final String runId) {
        final String sanitizedRunId = sanitizeJmxValue(runId);
        // Tags hold the sanitized run id, but the gauge suppliers below look up the raw run id, so
        // lookups still hit monitoring under its own key.
        final Tags tags = Tags.tags("runId", sanitizedRunId)
                .and("type", "runmetrics")
                .and("unreachable", forUnreachableNodes ? "yes" : "no");

        // registerIfAbsent gets a factory, so a gauge builder is only made when no gauge with this
        // name and these tags exists yet.
        registerIfAbsent("records_total", tags, () -> Gauge.builder(() -> getMetrics(runId).map(DataFlowMetrics::getRecordsProcessed).orElse(0L)));
        registerIfAbsent("errors_total", tags, () -> Gauge.builder(() -> getMetrics(runId).map(DataFlowMetrics::getErrorsCount).orElse(0)));
        registerIfAbsent("input_lag", tags, () -> Gauge.builder(() -> forUnreachableNodes ? 0L : getMetrics(runId).map(DataFlowMetrics::getLag).orElse(0L)));
        // Time gauges divide nanoseconds by 1,000,000 and report milliseconds: 2,500,000 ns reads
        // as 2.5 ms, and a missing run reads as 0.0.
        registerIfAbsent("processing_time", tags, () -> Gauge.builder(() -> getMetrics(runId).map(DataFlowMetrics::getProcessingTimeNanos).map(l -> l / 1_000_000.0).orElse(0.0)).unit(Quantity.Time.MILLISECONDS));
        registerIfAbsent("idle_time", tags, () -> Gauge.builder(() -> getMetrics(runId).map(DataFlowMetrics::getIdleTimeNanos).map(l -> l / 1_000_000.0).orElse(0.0)).unit(Quantity.Time.MILLISECONDS));
        registerIfAbsent("flush_time", tags, () -> Gauge.builder(() -> getMetrics(runId).map(DataFlowMetrics::getFlushTimeNanos).map(l -> l / 1_000_000.0).orElse(0.0)).unit(Quantity.Time.MILLISECONDS));
        // Thread counts come from DataFlowThreadContext by run id, not from the monitoring
        // snapshot.
        registerIfAbsent("active_threads", tags, () -> Gauge.builder(() -> forUnreachableNodes ? 0 : DataFlowThreadContext.getNumberOfActiveThreadsForRun(runId)));
        registerIfAbsent("stale_threads", tags, () -> Gauge.builder(() -> forUnreachableNodes ? 0L : DataFlowThreadContext.getNumberOfStaleThreadsForRun(runId)));

        // Stage gauges are created from the stages present in the snapshot at this moment; an
        // unknown run yields an empty list and no stage gauges.
        final List<DataFlowStageMetrics> stages = getStages(runId);
        for (DataFlowStageMetrics stageMetrics : stages) {
            final String stageId = getStageId(stageMetrics);
            final String stageType = DataFlowServiceUtils.getStageType(stageMetrics.getStageId());
            final String stageName = stageMetrics.getStageName();

            // Stage tags add the sanitized stage id, name and type to the run id, so stage gauges
            // that share the names errors_total and processing_time with run-level gauges stay
            // distinct by their tags.
            final Tags stageTags = Tags.tags("runId", sanitizedRunId)
                    .and("stageId", sanitizeJmxValue(stageId))
                    .and("stageName", sanitizeJmxValue(stageName))
                    .and("stageType", sanitizeJmxValue(stageType))
                    .and("type", "componentmetrics")
                    .and("unreachable", forUnreachableNodes ? "yes" : "no");

            // Each stage gauge looks up its stage by the raw stage id in the latest snapshot; a
            // missing run or stage gives an empty Optional and the gauge reads 0.
            registerIfAbsent("input_records_total", stageTags, () -> Gauge.builder(() -> getMetrics(runId).map(m -> m.getStageMetrics(stageMetrics.getStageId())).map(DataFlowStageMetrics::getRecordsIn).orElse(0L)));
            registerIfAbsent("output_records_total", stageTags, () -> Gauge.builder(() -> getMetrics(runId).map(m -> m.getStageMetrics(stageMetrics.getStageId())).map(DataFlowStageMetrics::getRecordsOut).orElse(0L)));
            registerIfAbsent("errors_total", stageTags, () -> Gauge.builder(() -> getMetrics(runId).map(m -> m.getStageMetrics(stageMetrics.getStageId())).map(DataFlowStageMetrics::getErrorsCount).orElse(0L)));
            registerIfAbsent("processing_time", stageTags, () -> Gauge.builder(() -> getMetrics(runId).map(m -> m.getStageMetrics(stageMetrics.getStageId())).map(DataFlowStageMetrics::getExecutionTime).map(l -> l / 1_000_000.0).orElse(0.0)).unit(Quantity.Time.MILLISECONDS));
        }
    }

    private String sanitizeJmxValue(final String value) {
        // Null becomes "-", and each forbidden character becomes a dot, so "a=b,c" is tagged as
        // "a.b.c".
        return value == null ? "-" : INVALID_JMX_CHARACTERS.matcher(value).replaceAll(".");
    }

    /**
     * Qualifies the stage id with the data flow keys' class name and name, e.g. class C, name N,
     * stage S gives "C.N.S"; without keys the bare stage id is used.
     */
    private String getStageId(final DataFlowStageMetrics stageMetrics) {
        if(stageMetrics.getDataFlowKeys() == null) {
            return stageMetrics.getStageId();
        }
        return String.format("%s.%s.%s",
                stageMetrics.getDataFlowKeys().getClassName(),
                stageMetrics.getDataFlowKeys().getName(),
                stageMetrics.getStageId());
    }

    /**
     * Disables monitoring first, then unregisters the listed metric names for an empty tag set.
     */
    public void unregisterAll() {
        metricsMonitoring.disable();
        removeForTags(Tags.noTags());
    }

    private Optional<DataFlowMetrics> getMetrics(final String runId) {
        return Optional.ofNullable(metricsMonitoring.getMetrics(runId));
    }

    private List<DataFlowStageMetrics> getStages(final String runId) {
        final DataFlowMetrics metrics = metricsMonitoring.getMetrics(runId);
        if (metrics == null) {
            return Collections.emptyList();
        }
        return metrics.getAllStageMetrics();
    }

    /**
     * Enabling on each call undoes an earlier unregisterAll. New runs are added before stale ones
     * are pruned, so a run listed by getRuns that already has no metrics is registered and then
     * removed within the same call.
     */
    public void collect() {
        metricsMonitoring.enable();

        for (final String runId : metricsMonitoring.getRuns()) {
            if(!trackedRuns.contains(runId)) {
                trackedRuns.add(runId);
                add(runId);
            }
        }
        // The iterator's own remove lets tracked runs be dropped while looping without a
        // ConcurrentModificationException.
        final Iterator<String> iterator = trackedRuns.iterator();
        while(iterator.hasNext()) {
            final String runId = iterator.next();
            if(metricsMonitoring.getMetrics(runId) == null) {
                iterator.remove();
                remove(runId);
            }
        }
    }

    private void remove(final String runId) {
        // metrics are registered with the sanitized run id
        final Tags tags = Tags.tags("runId", sanitizeJmxValue(runId));
        removeForTags(tags);
    }

    /**
     * Covers every name registered by add at both levels; errors_total and processing_time are
     * listed once but serve run-level and stage-level gauges alike.
     */
    private void removeForTags(final Tags tags) {
        unregister(tags,
                "records_total",
                "input_lag",
                "processing_time",
                "idle_time",
                "flush_time",
                "active_threads",
                "stale_threads",
                "input_records_total",
                "output_records_total",
                "errors_total"
        );
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the monitoring source and the unreachable flag; create hands the builder to the
     * constructor, which also derives the MetricConfiguration from it.
     */
    public static class Builder extends MetricBuilder<PlatformDataFlowMetrics, Builder> {

        private MetricsMonitoring metricsMonitoring;
        private boolean forUnreachableNodes;

        public Builder withMetricsMonitoring(final MetricsMonitoring metricsMonitoring) {
            this.metricsMonitoring = metricsMonitoring;
            return this;
        }

        public Builder forUnreachableNodes(boolean forUnreachableNodes) {
            this.forUnreachableNodes = forUnreachableNodes;
            return this;
        }

        @Override
        public PlatformDataFlowMetrics create() {
            return new PlatformDataFlowMetrics(this);
        }
    }
}
