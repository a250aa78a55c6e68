/*
 * Keeps a concurrent registry of child metrics keyed by name plus tags, creates children lazily
 * through registerIfAbsent, and notifies listeners when a child is added or removed. Each new
 * child inherits this group's tags, level and pal provider from the group's configuration. The
 * group is itself a metric: its snapshot gathers a snapshot of every current child, and iteration
 * walks the live map values. Listeners are kept in a copy-on-write list so that notification can
 * run while listeners are added or cleared.
 */
package com.lanritec.platform.metrics;

import com.google.common.base.Objects;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A collection of multiple {@link Metric metric}s. It can be used to logically group related metrics together and use
 * them in a unified way: to snapshot them all together, beeing able to attach or detach all of them to a log.
 * 
 *
 */
public abstract class AbstractMetrics<T extends MetricConfiguration>
    extends AbstractMetric<T>
    implements Metrics {

  private static final LogHelper log = new LogHelper(AbstractMetrics.class);
  private static final String VERSION = "$Id:$";


  /**
   * Keyed by name and tags together, so registration and removal from several threads need no
   * external lock, and iteration over the map never throws ConcurrentModificationException.
   */
  private final ConcurrentMap<MetricKey, Metric> metrics = new ConcurrentHashMap<>();
  /**
   * Copy-on-write lets notification loops iterate while other threads add listeners or clear them.
   */
  private final List<MetricsListener> listeners = new CopyOnWriteArrayList<>();

  protected AbstractMetrics(T configuration) {
    super(configuration);
  }

  @Override
  public <M extends Metric, B extends MetricBuilder<M, B>>
  M registerIfAbsent(String name, Supplier<B> metricBuilderSupplier) {
    // Delegates with empty tags, so this registers under a different key than the same name
    // registered with tags.
    return registerIfAbsent(name, Tags.noTags(), metricBuilderSupplier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <M extends Metric, B extends MetricBuilder<M, B>>
  M registerIfAbsent(String name, Tags tags, Supplier<B> metricBuilderSupplier) {
    MetricKey key = new MetricKey(name, tags);
    // If a metric already exists it is returned without ever calling the supplier.
    Metric metric = metrics.get(key);
    if (metric == null) {
      // Builds a candidate by applying the group's tags first and the caller's tags second.
      // inheritLevel only fills the level when the supplied builder set none, so an explicit
      // builder level takes priority over the group's level.
      M newMetric =
          metricBuilderSupplier
              .get()
              .name(name)
              .tags(configuration().tags())
              .tags(tags)
              .inheritLevel(configuration().level())
              .pal(configuration().pal())
              .create();
      // Two threads can both miss the get and both build a metric. putIfAbsent stores only one of
      // them, the other thread discards its instance and returns the stored one, and listeners
      // hear about the stored metric once.
      Metric existing = metrics.putIfAbsent(key, newMetric);
      if (existing != null) {
        metric = existing;
      } else {
        metric = newMetric;
        metricAdded(metric);
      }
    }

    // The cast is unchecked, so a key first registered through a different builder type passes
    // here and fails with ClassCastException only where the caller uses the result.
    return (M) metric;
  }


  @Override
  public void unregister(Tags tags, String... names) {
    // A key matches when its name is in names and its tags contain the given tags. An empty names
    // array therefore removes nothing.
    for (MetricKey key : metrics.keySet()) {
      if (contains(names, key.name) && tagsMatch(tags, key.tags)) {
        Metric metric = metrics.get(key);
        // Skips keys removed by another thread after the key set iteration produced them.
        if (metric != null) {
          metrics.remove(key);
          metricRemoved(metric);
        }
      }
    }

  }

  /**
   * A null array throws NullPointerException, and an empty array matches nothing.
   */
  public static boolean contains(String[] array, String key) {
    return Arrays.asList(array).contains(key);
  }

  /**
   * Order matters: the metric's actual tags must contain the filter tags, not the other way round.
   */
  private boolean tagsMatch(Tags expected, Tags actual) {
    return actual.contains(expected);
  }

  @Override
  public void addListener(MetricsListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListeners() {
    listeners.clear();
  }

  @Override
  public MetricSearch newSearch() {
    return new MetricSearchImpl(this, null);
  }

  /**
   * Each listener runs in turn. Any Throwable from one listener, including an Error, is logged and
   * swallowed, so later listeners still run and registration still completes.
   */
  private void metricAdded(Metric metric) {
    for (MetricsListener listener : listeners) {
      try {
        listener.onAdd(metric);
      } catch (Throwable t) {
        log.error("Unexpected exception from registry listener", t);
      }
    }
  }

  /**
   * Isolates each listener's failure on removal in the same way as metricAdded.
   */
  private void metricRemoved(Metric metric) {
    for (MetricsListener listener : listeners) {
      try {
        listener.onRemove(metric);
      } catch (Throwable t) {
        log.error("Unexpected exception from registry listener", t);
      }
    }

  }

  @Override
  public MetricSnapshot snapshot() {
    // Each call builds a new snapshot that captures the children present at that moment.
    return new Snapshot(this);
  }

  @Override
  public Iterator<Metric> iterator() {
    return metrics.values().iterator();
  }

  /**
   * Named after the group, this snapshot holds one measurement per child, named by that child's
   * snapshot name. Two children with the same name but different tags therefore give measurements
   * with the same name.
   */
  private static class Snapshot extends MetricSnapshot {

    private final List<Measurement> children;

    Snapshot(AbstractMetrics<?> set) {
      super(set.configuration().name());
      children = set.metrics.values().stream()
          .map(Metric::snapshot)
          .map(s -> Measurement.measurement(s.name(), s))
          .collect(Collectors.toList());
    }

    @Override
    public List<Measurement> measurements() {
      return children;
    }
  }

  /**
   * Equality and hash use both name and tags, so the same name with different tags makes separate
   * metrics.
   */
  private static class MetricKey {
    private final String name;
    private final Tags tags;

    private MetricKey(String name, Tags tags) {
      this.name = name;
      this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      MetricKey metricKey = (MetricKey) o;
      return Objects.equal(name, metricKey.name) && Objects.equal(tags, metricKey.tags);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(name, tags);
    }
  }

}
