/*
 * Base for GC events that derives memory figures and text forms from the per-pool byte getters a
 * subclass supplies. Promoted, reclaimed and allocated bytes read the shared eden, survivor and
 * tenured pool instances through getUsedBytesBeforeGC and getUsedBytesAfterGC, and clamp negative
 * differences to zero. toString builds a one-line summary. The toJson overloads chain down to one
 * builder that writes a flat JSON object with a timestamp, caller tags, fixed event fields and,
 * when verbose, per-pool byte counts after the collection.
 */
package com.lanritec.gcs.m3;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.util.StringEscapeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Implements some methods common to all event implementations
 *
 */
abstract class AbstractGCEvent implements GCEvent {

  // use singleton pools
  protected static final MemoryPool OLD_POOL = MemoryPool.getTenuredPool();
  /**
   * Static, so every event queries the used-bytes getters with these same pool keys.
   */
  protected static final MemoryPool YOUNG_POOL = MemoryPool.getEdenPool();
  protected static final MemoryPool SURVIVOR_POOL = MemoryPool.getSurvivorPool();

  protected AbstractGCEvent() {
  }

  /**
   * Turns a map keyed by JMX pool name into one keyed by MemoryPool. Each value is wrapped in a
   * MemoryUsage tagged with the region found for the same name, and a new HashMap is handed to
   * Utils.remap as the target.
   */
  protected Map<MemoryPool, MemoryUsage> getMemoryUsage(Map<String, java.lang.management.MemoryUsage> usageMap) {
    return Utils.remap(usageMap, new HashMap<>(), e -> MemoryPool.getPoolByName(e.getKey()), e -> {
      return new MemoryUsage(MemoryRegion.getByMemoryPoolName(e.getKey()), e.getValue());
    });
  }

  /**
   * Growth of the tenured pool over the collection. For example, 120 MB before and 150 MB after
   * gives 30 MB, while a shrinking or unchanged old pool gives 0.
   */
  @Override
  public long getPromotedBytes() {
    long oldAfter = getUsedBytesAfterGC(OLD_POOL);
    long oldBefore = getUsedBytesBeforeGC(OLD_POOL);
    long delta = oldAfter - oldBefore;
    if (delta > 0) {
      return delta;
    }
    return 0;
  }


  /**
   * Example: 500 MB used before and 200 MB after gives 300 MB, while higher use after the
   * collection gives 0.
   */
  @Override
  public long getReclaimedBytes() {
    long totalUsedBefore = getTotalUsedBytesBeforeGC();
    long totalUsedAfter = getTotalUsedBytesAfterGC();
    long delta = totalUsedBefore - totalUsedAfter;
    if (delta > 0) {
      return delta;
    } else {
      return 0;
    }
  }


  /**
   * Sums only the three shared pools, so any other pool never counts toward reclaimed bytes.
   */
  protected long getTotalUsedBytesBeforeGC() {
    return getUsedBytesBeforeGC(YOUNG_POOL) + getUsedBytesBeforeGC(SURVIVOR_POOL) + getUsedBytesBeforeGC(OLD_POOL);
  }

  protected long getTotalUsedBytesAfterGC() {
    return getUsedBytesAfterGC(YOUNG_POOL) + getUsedBytesAfterGC(SURVIVOR_POOL) + getUsedBytesAfterGC(OLD_POOL);
  }

  /**
   * Eden use before this collection minus eden use after the previous one, which the caller must
   * supply. For example, 64 MB now and 4 MB before gives 60 MB, and a smaller current value gives
   * 0.
   */
  @Override
  public long getAllocatedBytes(long previousYoungSizeAfterGC) {
    long youngBefore = getUsedBytesBeforeGC(YOUNG_POOL);
    long delta = youngBefore - previousYoungSizeAfterGC;
    if (delta > 0) {
      return delta;
    }
    return 0;
  }

  @Override
  public String toString() {
    // A null collector short-circuits to fixed text, which also keeps the getCollector().getName()
    // call below from running on null.
    if (null == getCollector()) {
      return "Empty Event";
    }

    return new StringJoiner(", ", (isMajor() ? "Major GC [" : "minor GC ["), "]")
        .add("Start: " + getStartTime())
        .add("End: " + getEndTime())
        .add("Duration: " + getDuration())
        .add("Collector: '" + getCollector().getName() + "'")
        .add("Cause: '" + getCause() + "'")
        .add("Pools Usage before GC: " + reportMemoryUsage(getMemoryUsageBeforeGC()))
        .add("Pools Usage after GC: " + reportMemoryUsage(getMemoryUsageAfterGC()))
        .toString();

  }

  @Override
  public String toJson() {
    return toJson(Collections.emptyMap());
  }

  @Override
  public String toJson(Map<String, String> tags) {
    return toJson(tags, false);
  }

  @Override
  public String toJson(Map<String, String> tags, boolean verbose) {
    // Caller tags are written right after @timestamp, in the map's iteration order, so they come
    // before the fixed fields.
    List<Tag> commonTags = tags.entrySet().stream().map(e -> Tag.of(e.getKey(), e.getValue())).collect(Collectors.toList());

    StringBuilder sb = new StringBuilder();
    sb.append("{\"")
        .append("@timestamp").append("\":\"")
        .append(Utils.generateTimestamp(getMeasureTime()))
        .append('"');

    for (Tag tag : commonTags) {
      sb.append(",\"")
          .append(StringEscapeUtils.escapeJson(tag.getKey())).append("\":\"")
          .append(StringEscapeUtils.escapeJson(tag.getValue()))
          .append('"');
    }

    // getMeasureTime feeds both @timestamp and observedAt. Every value, the millisecond duration
    // included, is written as a quoted string, and a null collector becomes unknown.
    sb.append(",\"")
        .append("name").append("\":\"").append(StringEscapeUtils.escapeJson("jvm.gc.event")).append('"')
        .append(",\"")
        .append("type").append("\":\"").append(StringEscapeUtils.escapeJson("event")).append('"')
        .append(",\"")
        .append("action").append("\":\"").append(isMajor() ? "Major GC" : "minor GC").append('"')
        .append(",\"")
        .append("start").append("\":\"").append(Utils.generateTimestamp(getStartTime())).append('"')
        .append(",\"")
        .append("end").append("\":\"").append(Utils.generateTimestamp(getEndTime())).append('"')
        .append(",\"")
        .append("durationMillis").append("\":\"").append(getDuration().toMillis()).append('"')
        .append(",\"")
        .append("collector").append("\":\"").append(getCollector() == null ? "unknown" : getCollector().getName()).append('"')
        .append(",\"")
        .append("cause").append("\":\"").append(getCause()).append('"')
        .append(",\"")
        .append("observedAt").append("\":\"").append(Utils.generateTimestamp(getMeasureTime())).append('"');

    // Only the after-GC map is written. The comma is added here because jsonMemoryUsage emits no
    // leading separator.
    if (verbose) {
      sb.append(",").append(jsonMemoryUsage(getMemoryUsageAfterGC()));
    }

    sb.append("}");

    return sb.toString();
  }

  /**
   * Builds a brace-wrapped list such as {'pool': ratio 42.0%}, putting a comma only before the
   * second and later entries.
   */
  private String reportMemoryUsage(Map<MemoryPool, MemoryUsage> memoryUsageMap) {
    StringBuilder sb = new StringBuilder();

    sb.append('{');

    int counter = 0;
    for (Map.Entry<MemoryPool, MemoryUsage> e : memoryUsageMap.entrySet()) {
      if (counter > 0) {
        sb.append(", ");
      }
      counter++;

      sb.append('\'');
      sb.append(e.getKey().getPoolName());
      sb.append("': ");
      sb.append(e.getValue().getUsageRatio().trim());

      // The percentage is dropped when the value is -1 or lower. %5.1f pads to width five, so 42.0
      // becomes " 42.0%", which trim then shortens; Locale.ENGLISH keeps a dot as the decimal
      // separator.
      String percentage = (e.getValue().getUsagePercentage() > -1) ? String.format(Locale.ENGLISH, "%5.1f%%", e.getValue().getUsagePercentage()) : "";

      if (percentage.length() > 0) {
        sb.append(' ');
        sb.append(percentage.trim());
      }
    }

    sb.append('}');

    return sb.toString();
  }

  /**
   * Writes three pairs per pool, e.g. "Used pool":"1024", with no braces, because the text is
   * spliced into the object that toJson builds.
   */
  private String jsonMemoryUsage(Map<MemoryPool, MemoryUsage> memoryUsageMap) {
    StringBuilder sb = new StringBuilder();

    int counter = 0;
    for (Map.Entry<MemoryPool, MemoryUsage> e : memoryUsageMap.entrySet()) {
      if (counter > 0) {
        sb.append(", ");
      }
      counter++;

      // add used
      sb.append('"');
      sb.append("Used ");
      sb.append(e.getKey().getPoolName());
      sb.append("\":\"");
      sb.append(e.getValue().getUsed().getBytes());
      // Only the Max pair is closed without a trailing comma, so entries join cleanly with the ",
      // " added at the top of the loop.
      sb.append("\", ");

      // add committed
      sb.append('"');
      sb.append("Committed ");
      sb.append(e.getKey().getPoolName());
      sb.append("\":\"");
      sb.append(e.getValue().getCommitted().getBytes());
      sb.append("\", ");

      // add max
      sb.append('"');
      sb.append("Max ");
      sb.append(e.getKey().getPoolName());
      sb.append("\":\"");
      sb.append(e.getValue().getMax().getBytes());
      sb.append('"');
    }

    return sb.toString();
  }

}
