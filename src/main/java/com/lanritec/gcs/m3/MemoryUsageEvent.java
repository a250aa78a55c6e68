package com.lanritec.gcs.m3;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.util.StringEscapeUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Immutable object that represents a snapshot of jvm.memory.usage.region MBean.<br>
 * Contains collection date/time and memory usage snapshot which is represented by {@link com.lanritec.gcs.m3.MemoryUsage MemoryUsage}.
 * And has a reference to {@link MemoryPool}, {@link com.lanritec.gcs.m3.GCEvent GCEvent} which has
 * started current memory usage collection.
 */
public interface MemoryUsageEvent {

  /**
   * Returns a reference to {@link MemoryPool} which is associated with this snapshot
   *
   * @return the associated {@link MemoryPool}
   */
  MemoryPool getPool();

  /**
   * Returns a {@link com.lanritec.gcs.m3.MemoryUsage MemoryUsage} which represents the snapshot
   * of jvm.memory.usage.region {@link java.lang.management.MemoryPoolMXBean#getUsage()} method result
   *
   * @return the {@link com.lanritec.gcs.m3.MemoryUsage MemoryUsage}
   * @see MemoryPool
   */
  MemoryUsage getUsage();

  /**
   * Returns the date/time when this event was collected
   *
   * @return UTC date/time
   */
  Instant getMeasureTime();

  /**
   * Returns a {@link com.lanritec.gcs.m3.GCEvent GCEvent} which has started current MemoryUsage snapshot
   *
   * @return associated GC event
   */
  GCEvent getGCEvent();

  /**
   * See {@link MemoryUsageEvent#toJson(Map)}
   */
  default String toJson() {
    return toJson(Collections.emptyMap());
  }

  /**
   * Serializes current object to json in 'Elasticsearch' format.<br>
   * All common custom tags should be passed as {@code tags} and will be added to each event.
   * <p>
   * <b>Important:</b><br>
   * {@link MemoryUsageEvent#toJson(Map) serialized object} doesn't contain
   * {@link MemoryUsageEvent#getGCEvent() assigned GC event} reference<br>
   * You have to serialize {@link MemoryUsageEvent#getGCEvent() GC event} manually by {@link GCEvent#toJson(Map)}
   *
   * @param tags custom collection of tags
   * @return json representation of 'this' memory pool utilization
   */
  default String toJson(Map<String, String> tags) {
    // Returns an empty object instead of throwing when the pool or GC event is missing.
    if (getPool() == null || getGCEvent() == null) {
      return "{}";
    }
    // Custom tags are written before the fixed fields. A tag named "name", "type" or "id"
    // therefore produces a duplicate key rather than replacing the fixed one.
    List<Tag> commonTags = tags.entrySet().stream()
        .map(e -> Tag.of(e.getKey(), e.getValue()))
        .collect(Collectors.toList());

    StringBuilder sb = new StringBuilder();
    // The timestamp key and value are literals and are not escaped. ISO-8601 output contains no
    // characters that need escaping.
    sb.append("{\"").append("@timestamp").append("\":\"").append(Utils.generateTimestamp(getMeasureTime())).append('\"');
    for (Tag tag : commonTags) {
      sb.append(",\"").append(StringEscapeUtils.escapeJson(tag.getKey())).append(Utils.ATTR_COLUMN)
          .append(StringEscapeUtils.escapeJson(tag.getValue())).append('\"');
    }
    sb.append(",\"").append("name").append(Utils.ATTR_COLUMN).append(StringEscapeUtils.escapeJson("jvm.memory.event")).append('\"')
        .append(",\"").append("type").append(Utils.ATTR_COLUMN).append(StringEscapeUtils.escapeJson("event")).append('\"')
        .append(",\"").append("id").append(Utils.ATTR_COLUMN).append(StringEscapeUtils.escapeJson(getPool().getPoolName())).append('\"');
    MemoryUsage mu = getUsage();
    // Byte counts are written as quoted strings, not JSON numbers, which matches how every other
    // field is emitted.
    sb.append(",\"").append("used").append(Utils.ATTR_COLUMN).append(mu.getUsed().getBytes()).append('\"')
        .append(",\"").append("committed").append(Utils.ATTR_COLUMN).append(mu.getCommitted().getBytes()).append('\"')
        .append(",\"").append("max").append(Utils.ATTR_COLUMN).append(mu.getMax().getBytes()).append('\"');
    sb.append("}");

    return sb.toString();
  }
}
