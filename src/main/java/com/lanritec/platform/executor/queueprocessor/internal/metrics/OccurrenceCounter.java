/*
 * Counts how often each key has been seen, using a Guava AtomicLongMap so that concurrent
 * increment calls need no locking. A snapshot freezes the counts into an immutable map and reports
 * one measurement per key, highest count first.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.AtomicLongMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.metrics.AbstractMetric;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OccurrenceCounter<T> extends AbstractMetric<MetricConfiguration>
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * A key appears on its first increment with count 1; nothing in this class removes or resets
   * entries, so keys accumulate for the counter's lifetime.
   */
  private final AtomicLongMap<T> occurrenceMap = AtomicLongMap.create();
  
  protected OccurrenceCounter(Builder<T> builder)
  {
    super(new com.lanritec.platform.metrics.MetricConfiguration(builder));
  }

  public static class Builder<T> extends MetricBuilder<OccurrenceCounter<T>, Builder<T>>
  {
    public Builder()
    {
    }
    
    @Override
    public OccurrenceCounter<T> create()
    {
      return new OccurrenceCounter<>(this);
    }
  }
  
  public static <T> Builder<T> builder()
  {
    return new Builder<>();
  }

  public void increment(T key)
  {
    occurrenceMap.incrementAndGet(key);
  }

  @Override
  public Snapshot<T> snapshot()
  {
    return new Snapshot<>(this);
  }

  public static class Snapshot<T> extends MetricSnapshot
  {
    private final Map<T, Long> occurrences;
    
    protected Snapshot(OccurrenceCounter<T> occurrenceCounter)
    {
      super(occurrenceCounter.configuration().name());
      // Copies the live counts at this moment, so later increments leave the snapshot unchanged;
      // keys are read one after another, so the copy is not a single atomic view across all keys.
      occurrences = ImmutableMap.copyOf(occurrenceCounter.occurrenceMap.asMap());
    }
    
    public Map<T, Long> occurrences()
    {
      return occurrences;
    }

    @Override
    public List<Measurement> measurements()
    {
      // Sorted by count descending and named by the key's toString; for example {a=3, b=7} yields
      // b:7 then a:3, and equal counts keep the map's iteration order because this sort is stable.
      return occurrences.entrySet().stream()
        .sorted(Map.Entry.<T, Long> comparingByValue(Comparator.reverseOrder()))
        .map(entry -> Measurement.measurement(entry.getKey().toString(), entry.getValue()))
        .collect(Collectors.toList());
    }
  }
}
