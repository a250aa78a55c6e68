/*
 * Holds one garbage-collection notification in reusable fields: from() overwrites them from the
 * notification and returns this same instance, so each call discards the previous event. The
 * before-GC and after-GC usage maps are keyed in the constructor with every pool known at that
 * moment, and from() only refreshes the values. The copy constructor snapshots all fields into
 * unmodifiable maps. getMemoryUsageEvent builds its view on a copy, so the view does not change on
 * later from() or clear() calls. The time getters turn offsets measured from bootTime into
 * absolute instants.
 */
package com.lanritec.gcs.m3;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Reusable GC event:<br>
 * - Fields are private, they are initialized in method 'from' and not changed until next 'from' call<br>
 * - Call {@link #clear()} to drop the held references once the event has been processed
 * <br>
 * {@link #getMemoryUsageEvent(MemoryPool)} hands out a view over an immutable
 * {@link GCEvent#copy(GCEvent) copy} of this event.
 *
 * @see GCEvent
 */
public class MutableGCEvent extends AbstractGCEvent {
  private GarbageCollector collector;
  private long measureTimeInMillis;
  private long duration;
  private long startTime;
  private long endTime;
  private long bootTime;
  private long sequenceId;
  private String eventName;
  private String cause;
  private boolean isMajor;
  private boolean isConcurrent;
  /**
   * The key set is fixed when the object is built; only the values change from one event to the
   * next.
   */
  private Map<MemoryPool, java.lang.management.MemoryUsage> memoryUsageAfterGC = new HashMap<>();
  private Map<MemoryPool, java.lang.management.MemoryUsage> memoryUsageBeforeGC = new HashMap<>();

  GCEvent from(long bootTime, GarbageCollector collector, GarbageCollectionNotificationInfo notificationInfo) {
    this.measureTimeInMillis = System.currentTimeMillis();
    this.collector = collector;
    GcInfo gcInfo = notificationInfo.getGcInfo();
    this.sequenceId = gcInfo.getId();
    this.bootTime = bootTime;
    this.duration = gcInfo.getDuration();
    this.startTime = gcInfo.getStartTime();
    this.endTime = gcInfo.getEndTime();
    this.eventName = notificationInfo.getGcAction();
    this.cause = notificationInfo.getGcCause();
    // isMajor is true when the action name contains "major" in any case. isConcurrent is true only
    // when the cause equals "No GC", ignoring case. A null action or cause throws
    // NullPointerException here.
    this.isMajor = eventName.toLowerCase().contains("major");
    this.isConcurrent = cause.equalsIgnoreCase("No GC");
    // fill memory usage state collections
    updateMUMap(gcInfo.getMemoryUsageAfterGc(), memoryUsageAfterGC);
    updateMUMap(gcInfo.getMemoryUsageBeforeGc(), memoryUsageBeforeGC);
    return this;
  }

  private void updateMUMap(Map<String, java.lang.management.MemoryUsage> srcMap, Map<MemoryPool, java.lang.management.MemoryUsage> targetMap) {
    for (MemoryPool pool : MemoryPool.getPools()) {
      // replace() writes only keys that already exist, so a pool registered after construction is
      // never stored. A pool missing from the notification gets null, which overwrites the
      // previous event's value.
      targetMap.replace(pool, srcMap.get(pool.getPoolName()));
    }
  }

  /**
   * The null placeholders are required: without the keys, replace() in updateMUMap would store
   * nothing.
   */
  MutableGCEvent() {
    for (MemoryPool pool : MemoryPool.getPools()) {
      memoryUsageAfterGC.put(pool, null);
      memoryUsageBeforeGC.put(pool, null);
    }
  }

  MutableGCEvent(MutableGCEvent src) {
    this.collector = src.collector;
    this.measureTimeInMillis = src.measureTimeInMillis;
    this.duration = src.duration;
    this.startTime = src.startTime;
    this.endTime = src.endTime;
    this.bootTime = src.bootTime;
    this.sequenceId = src.sequenceId;
    this.eventName = src.eventName;
    this.cause = src.cause;
    this.isMajor = src.isMajor;
    this.isConcurrent = src.isConcurrent;
    // The copy keeps the source map's order at copy time. Because it is unmodifiable, calling
    // clear() on a copy throws UnsupportedOperationException from replaceAll.
    this.memoryUsageAfterGC = Collections.unmodifiableMap(new LinkedHashMap<>(src.memoryUsageAfterGC));
    this.memoryUsageBeforeGC = Collections.unmodifiableMap(new LinkedHashMap<>(src.memoryUsageBeforeGC));
  }

  @Override
  public MemoryUsageEvent getMemoryUsageEvent(MemoryPool pool) {
    // Each call copies the whole event, so repeated calls for several pools each pay for a copy.
    return new ImmutableMemoryUsageEventView(pool, GCEvent.copy(this));
  }

  /**
   * Only references are dropped and the primitive fields keep their values. The map keys stay, so
   * the next from() can refill them.
   */
  public void clear() {
    this.collector = null;
    this.eventName = null;
    this.cause = null;
    this.memoryUsageBeforeGC.replaceAll((k, v) -> null);
    this.memoryUsageAfterGC.replaceAll((k, v) -> null);
  }

  @Override
  public boolean isMajor() {
    return this.isMajor;
  }

  @Override
  public boolean isConcurrent() {
    return this.isConcurrent;
  }

  @Override
  public GarbageCollector getCollector() {
    return this.collector;
  }

  @Override
  public Instant getMeasureTime() {
    return Instant.ofEpochMilli(measureTimeInMillis);
  }

  @Override
  public long getMeasureTimeInMillis() {
    return measureTimeInMillis;
  }

  @Override
  public long getDurationInMillis() {
    return this.duration;
  }

  @Override
  public Duration getDuration() {
    return Duration.ofMillis(this.duration);
  }

  @Override
  public Instant getStartTime() {
    // The start time is an offset in milliseconds from bootTime. For example, bootTime 1,000,000
    // and startTime 250 give the instant 1,000,250 ms after the epoch.
    return Instant.ofEpochMilli(bootTime + startTime);
  }

  @Override
  public Instant getEndTime() {
    return Instant.ofEpochMilli(bootTime + endTime);
  }

  @Override
  public Map<MemoryPool, MemoryUsage> getMemoryUsageAfterGC() {
    // A new wrapper is built for every entry on every call. A pool with a null usage value makes
    // the MemoryUsage constructor throw NullPointerException.
    return Collections.unmodifiableMap(Utils.remap(memoryUsageAfterGC, new HashMap<>(), Map.Entry::getKey, e -> new MemoryUsage(e.getKey().getRegion(), e.getValue())));
  }

  @Override
  public Map<MemoryPool, MemoryUsage> getMemoryUsageBeforeGC() {
    return Collections.unmodifiableMap(Utils.remap(memoryUsageBeforeGC, new HashMap<>(), Map.Entry::getKey, e -> new MemoryUsage(e.getKey().getRegion(), e.getValue())));
  }

  @Override
  public MemoryUsage getMemoryUsageAfterGCForPool(MemoryPool pool) {
    return new MemoryUsage(pool.getRegion(), memoryUsageAfterGC.get(pool));
  }

  @Override
  public long getUsedBytesAfterGC(MemoryPool pool) {
    // Throws NullPointerException for a pool that has no usage value, either because it was
    // missing from the notification or because the event was cleared.
    return memoryUsageAfterGC.get(pool).getUsed();
  }

  @Override
  public long getCommittedBytesAfterGC(MemoryPool pool) {
    return memoryUsageAfterGC.get(pool).getCommitted();
  }

  @Override
  public long getUsedBytesBeforeGC(MemoryPool pool) {
    return memoryUsageBeforeGC.get(pool).getUsed();
  }

  @Override
  public Optional<MemoryUsage> getMemoryUsageAfterGCForRegion(MemoryRegion region) {
    // Returns an empty Optional when no pool belongs to the region.
    return MemoryPool.getPoolByRegion(region).map(this::getMemoryUsageAfterGCForPool);
  }

  @Override
  public long getSequenceId() {
    return this.sequenceId;
  }

  @Override
  public String getEventName() {
    return this.eventName;
  }

  @Override
  public String getCause() {
    return this.cause;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MutableGCEvent gcEvent = (MutableGCEvent) o;

    // Identity is the collector plus the sequence id, and all other fields are ignored. Both this
    // and hashCode throw NullPointerException once clear() has nulled the collector.
    return sequenceId == gcEvent.sequenceId && collector.equals(gcEvent.collector);
  }

  @Override
  public int hashCode() {
    int result = collector.hashCode();
    // Folds the 64-bit id into an int by XOR-ing its upper and lower halves, the same way
    // Long.hashCode does.
    result = 31 * result + (int) (sequenceId ^ (sequenceId >>> 32));
    return result;
  }

}
