/*
 * Fluent query over a Metrics group: name, prefix and tag filters narrow the search, and describe,
 * snapshot or snapshots return what matches.
 */
package com.lanritec.platform.metrics;

import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

import java.util.Collection;
import java.util.Optional;

/**
 * Allows to retrieve some metrics from a {@link Metrics}.
 */
public interface MetricSearch {

  MetricSearch name(String name);

  MetricSearch nameStartsWith(String name);

  MetricSearch tag(String tagName, String tagValue);

  Collection<MetricDescription> describe();

  Optional<MetricSnapshot> snapshot();

  Collection<MetricSnapshot> snapshots();

  MetricSearch noTags();
}
