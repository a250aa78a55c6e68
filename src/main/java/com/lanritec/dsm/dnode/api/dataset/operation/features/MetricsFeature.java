/*
 * Holds a metrics registry, a tag set and a legacy PerformanceMetrics, and hands metric
 * registration to the registry with this feature's tags merged in. withTag and withRegistry build
 * new instances rather than changing this one. A null registry is resolved at construction from
 * the modules bridge, or to a registry switched off when no bridge is available.
 */
package com.lanritec.dsm.dnode.api.dataset.operation.features;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.platform.metrics.DefaultMetrics;
import com.lanritec.platform.metrics.Level;
import com.lanritec.platform.metrics.Metric;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.Metrics;
import com.lanritec.platform.metrics.Tags;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.function.Supplier;

/**
 * Gives dataset operations access to a metrics registry. The metric name is used exactly as given, and the tags of
 * this feature are added to every registered metric.
 */
public class MetricsFeature implements Feature {

    /**
     * Shared registry at Level.OFF, used only when no registry is given and PRModulesProvider
     * returns no bridge.
     */
    private static final Metrics DISABLED_METRICS = DefaultMetrics.builder()
            .level(Level.OFF)
            .create();

    private final Tags tags;
    private final PerformanceMetrics performanceMetrics;
    private final Metrics metrics;

    /**
     * Legacy form: the registry is resolved from the modules bridge and the tag set starts empty.
     */
    public MetricsFeature(PerformanceMetrics metrics) {
        this(metrics, null, Tags.noTags());
    }

    public MetricsFeature(Metrics metrics, Tags tags) {
        // Pairs a NonMeasuringMetrics instance with the given registry, so getMetrics() records
        // nothing for features built this way.
        this(new PerformanceMetrics.NonMeasuringMetrics(), metrics, tags);
    }

    private MetricsFeature(PerformanceMetrics performanceMetrics, Metrics metrics, Tags tags) {
        this.performanceMetrics = performanceMetrics;
        this.tags = tags;
        // Resolution happens once, here; copies from withTag keep the registry already chosen,
        // while withRegistry(null) runs this lookup again.
        if (metrics == null) {
            ModulesBridge bridge = PRModulesProvider.get();
            this.metrics = bridge == null ? DISABLED_METRICS : bridge.getMetrics();
        } else {
            this.metrics = metrics;
        }
    }

    public MetricsFeature withTag(String name, String value) {
        // Registry and performance metrics carry over unchanged; only the tag set is extended.
        return new MetricsFeature(performanceMetrics, metrics, tags.and(name, value));
    }

    public MetricsFeature withRegistry(Metrics registry) {
        return new MetricsFeature(performanceMetrics, registry, tags);
    }

    @Deprecated
    public PerformanceMetrics getMetrics() {
        return performanceMetrics;
    }

    public <M extends Metric, B extends MetricBuilder<M, B>> M registerIfAbsent(String name, Tags tags, Supplier<B> metricBuilderSupplier) {
        // The parameter shadows the field, so this.tags is the feature's own set, combined with
        // the caller's tags before the registry call.
        return metrics.registerIfAbsent(name, this.tags.and(tags), metricBuilderSupplier);
    }

    @Override
    public final Class<? extends Feature> featureClass() {
        return MetricsFeature.class;
    }

    @Override
    public String toString() {
        // Shows only the performance metrics, not the registry or the tags.
        return MoreObjects.toStringHelper(this)
                .add("metrics", performanceMetrics)
                .toString();
    }
}
