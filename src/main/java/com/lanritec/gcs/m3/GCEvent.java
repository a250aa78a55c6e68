package com.lanritec.gcs.m3;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/**
 * The interface that defines the types and methods of GC events.
 * It provides methods for retrieving the heap sizes before/after collection
 * of the various memory pools, regions and generations plus the promoted
 * and reclaimed bytes.
 */
public interface GCEvent {
  /**
   * @return true if the garbage collection including a complete heap compaction and hence it freeing the entire heap
   */
  boolean isMajor();

  /**
   * @return true if the garbage collection is concurrent (parallel) and presumably not inflicting long full stop-the-world GC pauses
   */
  boolean isConcurrent();

  /**
   * May be null for an empty event.
   */
  GarbageCollector getCollector();

  /**
   * @return the time of the measure
   */
  Instant getMeasureTime();

  /**
   * @return the time of the measure, in millis
   */
  long getMeasureTimeInMillis();

  /**
   * @return the duration of the garbage collection in milliseconds
   */
  long getDurationInMillis();

  /**
   * @return the duration of the garbage collection
   */
  Duration getDuration();

  /**
   * @return the time when the collection started
   */
  Instant getStartTime();

  /**
   * @return the time when the collection ended
   */
  Instant getEndTime();

  Map<MemoryPool, MemoryUsage> getMemoryUsageAfterGC();
  Map<MemoryPool, MemoryUsage> getMemoryUsageBeforeGC();

  /**
   * @param pool the memory pool to look up
   * @return memory usage of the given pool after the collection
   */
  MemoryUsage getMemoryUsageAfterGCForPool(MemoryPool pool);

  long getUsedBytesAfterGC(MemoryPool pool);

  long getCommittedBytesAfterGC(MemoryPool pool);

  long getUsedBytesBeforeGC(MemoryPool pool);

  /**
   * @return the size of heap promoted from the young region to the old one, in bytes.
   */
  long getPromotedBytes();

  /**
   * @return total size of reclaimed heap during the last collection, in bytes
   */
  long getReclaimedBytes();

  /**
   * @param previousYoungAfterGC the value of young pool size after the previous garbage collection, in bytes.
   * @return the size of heap being allocated in the young region between the two collections
   */
  long getAllocatedBytes(long previousYoungAfterGC);

  Optional<MemoryUsage> getMemoryUsageAfterGCForRegion(MemoryRegion region);

  /**
   * Sequence number the factory assigns to the event.
   */
  long getSequenceId();

  String getEventName();

  String getCause();

  /**
   * @param pool heap memory pool which used info is required
   * @return memory usage event for the given pool
   */
  MemoryUsageEvent getMemoryUsageEvent(MemoryPool pool);

  String toJson();
  String toJson(Map<String, String> commonTags);
  String toJson(Map<String, String> commonTags, boolean verbose);

  /**
   * @param srcEvent event object to copy
   * @return the same event if it is immutable, otherwise a copy of the mutable event
   */
  static GCEvent copy(GCEvent srcEvent) {
    // Immutable events are shared rather than copied.
    if (srcEvent instanceof ImmutableGCEvent) {
      return srcEvent;
    }
    if (srcEvent instanceof MutableGCEvent) {
      return new MutableGCEvent((MutableGCEvent) srcEvent);
    }
    // Any other implementation is rejected, including a null source, which fails on getClass with
    // a NullPointerException.
    throw new IllegalArgumentException("Cannot copy " + srcEvent.getClass().getName() + ". Unknown class type");
  }
}
