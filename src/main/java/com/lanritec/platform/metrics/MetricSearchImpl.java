/*
 * Searches are immutable. Conditions compose into one predicate, and the three terminal methods
 * each stream the metrics anew, mapping the matches to MetricDescription values or to snapshots.
 */
package com.lanritec.platform.metrics;

import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A search over the metrics of a set. Each condition gives a new search that adds it to the ones
 * before; the metrics are looked at only when the search describes or measures them, so metrics
 * registered after the search was made are found too. Names and tags are those of the metrics'
 * configurations, which include the tags of the set.
 */
class MetricSearchImpl implements MetricSearch {

    private final Iterable<Metric> metrics;
    /** The conditions so far; null when there are none. */
    private final Predicate<Metric> filter;

    MetricSearchImpl(Iterable<Metric> metrics, Predicate<Metric> filter) {
        this.metrics = metrics;
        this.filter = filter;
    }

    /**
     * The first condition becomes the filter as it is, and later ones chain with Predicate.and,
     * which short-circuits, so earlier conditions are tested first. The receiver is left
     * unchanged, so one base search can branch into several.
     */
    private MetricSearch and(Predicate<Metric> condition) {
        return new MetricSearchImpl(metrics, filter == null ? condition : filter.and(condition));
    }

    @Override
    public MetricSearch name(String name) {
        // name must be non-null when the search runs, since equals is called on it; a metric whose
        // configured name is null simply fails.
        return and(metric -> name.equals(metric.configuration().name()));
    }

    @Override
    public MetricSearch nameStartsWith(String name) {
        // Guards the metric's name against null; a null prefix would throw from startsWith when
        // matched.
        return and(metric -> {
            String metricName = metric.configuration().name();
            return metricName != null && metricName.startsWith(name);
        });
    }

    @Override
    public MetricSearch tag(String tagName, String tagValue) {
        // The wanted tag is built once per condition, not once per metric; a metric matches when
        // its tags contain that pair, whatever other tags it has.
        Tags wanted = Tags.tags(tagName, tagValue);
        return and(metric -> metric.configuration().tags().contains(wanted));
    }

    @Override
    public MetricSearch noTags() {
        return and(metric -> metric.configuration().tags().hasNoTags());
    }

    private Stream<Metric> matching() {
        Stream<Metric> all = StreamSupport.stream(metrics.spliterator(), false);
        return filter == null ? all : all.filter(filter);
    }

    @Override
    public Collection<MetricDescription> describe() {
        return matching().map(metric -> new MetricDescription(metric.configuration())).collect(Collectors.toList());
    }

    @Override
    public Optional<MetricSnapshot> snapshot() {
        // Only the first match in iteration order is snapshotted; the stream is lazy, so metrics
        // after it are not tested.
        return matching().findFirst().map(Metric::snapshot);
    }

    @Override
    public Collection<MetricSnapshot> snapshots() {
        return matching().map(Metric::snapshot).collect(Collectors.toList());
    }
}
