/*
 * Turns Micrometer meters and garbage collection events into one-line JSON objects, all handed to
 * a single consumer. The constructor starts the step publisher, which calls publish once per step.
 * Publish writes every registered meter and, under FILL_GAPS, pool samples for steps that had no
 * event. Accept is called for each collection event and may write the event and per-pool usage at
 * once. The volatile flag eventInStep is the only state the two paths share: accept sets it, and
 * publish clears it after deciding on gap samples. getMetricsSnapshot builds the same meter lines
 * on demand and leaves the flag alone.
 */
package com.lanritec.gcs.m3.metrics;

import com.lanritec.gcs.m3.GCEvent;
import com.lanritec.gcs.m3.MemoryPool;
import com.lanritec.gcs.m3.MemoryUsage;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.step.StepMeterRegistry;
import io.micrometer.core.instrument.step.StepRegistryConfig;
import io.micrometer.core.instrument.util.NamedThreadFactory;
import io.micrometer.core.instrument.util.StringEscapeUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A Micrometer registry that writes its meters as JSON, one object a line, to a consumer at the
 * end of every step (setting "m3.step"), and on request as a snapshot. With intermediate events
 * collection each garbage collection event is written as it happens; the memory pools' use is
 * written with every event (sampling ENABLED), or at the end of a step that had no event
 * (FILL_GAPS).
 */
public class JsonMeterRegistry extends StepMeterRegistry
{
  /**
   * The registry's settings by key; its prefix is "m3".
   */
  @FunctionalInterface
  public interface Config extends StepRegistryConfig
  {
    /**
     * Only get(String) is left abstract, so a config can be a lambda over a map. Keys are looked
     * up as prefix plus name, such as m3.step, and a null answer keeps the default.
     */
    @Override
    default String prefix()
    {
      return "m3";
    }
  }

  /**
   * Receives every JSON line, both from the publisher thread in publish and from whichever thread
   * calls accept.
   */
  private final Consumer<String> metricsConsumer;
  private final boolean collectIntermediateEvents;
  private final MemoryPoolsSamplingPolicy poolsSamplingPolicy;
  private final List<Tag> commonTags;
  /**
   * Set by accept and cleared at the end of publish; volatile so that a set made on the event's
   * thread is seen by the publisher thread.
   */
  private volatile boolean eventInStep;

  public JsonMeterRegistry(Config config, Clock clock, Consumer<String> metricsConsumer, boolean collectIntermediateEvents,
      MemoryPoolsSamplingPolicy poolsSamplingPolicy, List<Tag> commonTags)
  {
    super(config, clock);
    this.metricsConsumer = metricsConsumer;
    this.collectIntermediateEvents = collectIntermediateEvents;
    // A null policy is treated as DISABLED, so neither accept nor publish writes pool usage.
    this.poolsSamplingPolicy = poolsSamplingPolicy == null ? MemoryPoolsSamplingPolicy.DISABLED : poolsSamplingPolicy;
    // Copied so that later changes to the caller's list do not alter the tags; a null list throws
    // NullPointerException here.
    this.commonTags = new ArrayList<>(commonTags);
    // Starting here means publish may run as soon as the first step ends, and it relies on all the
    // fields set above.
    start(new NamedThreadFactory("m3-metrics-publisher"));
  }

  /**
   * Writes the event, and the pools' use after it, as the registry's settings say.
   */
  public void accept(GCEvent event)
  {
    // Marked before anything is written, so a FILL_GAPS publish at the end of this step skips its
    // gap samples.
    eventInStep = true;
    // Built again for every event; when common tags repeat a key, the later value wins.
    Map<String, String> tags = tagMap();
    if (collectIntermediateEvents)
    {
      metricsConsumer.accept(event.toJson(tags));
    }
    if (poolsSamplingPolicy == MemoryPoolsSamplingPolicy.ENABLED)
    {
      for (MemoryPool pool : MemoryPool.getPools())
      {
        metricsConsumer.accept(event.getMemoryUsageEvent(pool).toJson(tags));
      }
    }
  }

  @Override
  protected void publish()
  {
    // Every registered meter is written every step, whether or not its value changed.
    for (String line : meterLines())
    {
      metricsConsumer.accept(line);
    }
    // Gap samples read each pool's current usage directly; a step with at least one accepted event
    // writes none.
    if (poolsSamplingPolicy == MemoryPoolsSamplingPolicy.FILL_GAPS && !eventInStep)
    {
      for (MemoryPool pool : MemoryPool.getPools())
      {
        metricsConsumer.accept(poolSample(pool));
      }
    }
    // Cleared after the check so that the next step starts with no event seen.
    eventInStep = false;
  }

  /**
   * @return the meters as a JSON array
   */
  public String getMetricsSnapshot()
  {
    // Builds the same lines a publish would and joins them into one array string; with no meters
    // the result is [].
    return meterLines().stream().collect(Collectors.joining(",", "[", "]"));
  }

  @Override
  protected TimeUnit getBaseTimeUnit()
  {
    // Timers and other time-based meters report in milliseconds.
    return TimeUnit.MILLISECONDS;
  }

  private Map<String, String> tagMap()
  {
    // The merge function keeps the later value on a duplicate key, e.g. env=a then env=b gives
    // env=b; without it toMap would throw.
    return commonTags.stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue, (a, b) -> b));
  }

  private List<String> meterLines()
  {
    // One timestamp covers the whole batch, in ISO-8601 UTC form; e.g. wall time 0 gives
    // 1970-01-01T00:00:00Z.
    String timestamp = Instant.ofEpochMilli(clock.wallTime()).toString();
    List<String> lines = new ArrayList<>();
    for (Meter meter : getMeters())
    {
      StringBuilder json = new StringBuilder("{\"@timestamp\":\"").append(timestamp).append('"');
      // Keys and values are JSON-escaped because tag text can hold quotes or backslashes.
      for (Tag tag : meter.getId().getTagsAsIterable())
      {
        json.append(",\"").append(StringEscapeUtils.escapeJson(tag.getKey())).append("\":\"")
            .append(StringEscapeUtils.escapeJson(tag.getValue())).append('"');
      }
      json.append(",\"name\":\"").append(StringEscapeUtils.escapeJson(meter.getId().getName())).append('"');
      // The type is the enum name in lower case, e.g. GAUGE gives gauge and DISTRIBUTION_SUMMARY
      // gives distribution_summary.
      json.append(",\"type\":\"").append(meter.getId().getType().name().toLowerCase()).append('"');
      // Writes one key per statistic, named by its tag value representation such as value, count
      // or total, with a bare JSON number as the value.
      for (Measurement measurement : meter.measure())
      {
        // JSON has no NaN or infinity, so non-finite values are written as null; one case is a
        // gauge whose observed object was collected, which reads NaN.
        double value = measurement.getValue();
        json.append(",\"").append(measurement.getStatistic().getTagValueRepresentation()).append("\":")
            .append(Double.isFinite(value) ? Double.toString(value) : "null");
      }
      lines.add(json.append('}').toString());
    }
    return lines;
  }

  private String poolSample(MemoryPool pool)
  {
    MemoryUsage usage = pool.getUsage();
    StringBuilder json = new StringBuilder("{\"@timestamp\":\"").append(Instant.ofEpochMilli(clock.wallTime())).append('"');
    // Common tags are written directly here, because a sample is not a registered meter and
    // carries no tags of its own.
    for (Tag tag : commonTags)
    {
      json.append(",\"").append(StringEscapeUtils.escapeJson(tag.getKey())).append("\":\"")
          .append(StringEscapeUtils.escapeJson(tag.getValue())).append('"');
    }
    // The pool name goes under id, and the sizes are raw byte counts written as JSON strings.
    json.append(",\"name\":\"jvm.memory.sample\",\"type\":\"sample\",\"id\":\"").append(StringEscapeUtils.escapeJson(pool.getPoolName()))
        .append("\",\"used\":\"").append(usage.getUsed().getBytes())
        .append("\",\"committed\":\"").append(usage.getCommitted().getBytes())
        .append("\",\"max\":\"").append(usage.getMax().getBytes()).append("\"}");
    return json.toString();
  }
}
