/*
 * Holds the pool, the threshold and the window length. The window is only stored and handed out
 * through getSlidingWindowInMillis: the caller picks which earlier event to pass as previous.
 * consume reports a pair of events only when used bytes after collection rose by at least the
 * threshold.
 */
package com.lanritec.gcs.m3;

import java.util.function.BiConsumer;

/**
 * Watches the old generation grow: given a collection and the one of the sliding window before
 * it, tells the consumer the two memory events when the tenured pool's use after collection grew
 * by at least the threshold.
 */
class MemoryTrendConsumer
{
  private final MemoryPool pool;
  private final long thresholdBytes;
  private final long slidingWindowInMillis;
  private final BiConsumer<MemoryUsageEvent, MemoryUsageEvent> consumer;

  MemoryTrendConsumer(MemoryPool pool, long thresholdBytes, long slidingWindowInMillis,
      BiConsumer<MemoryUsageEvent, MemoryUsageEvent> consumer)
  {
    this.pool = pool;
    this.thresholdBytes = thresholdBytes;
    this.slidingWindowInMillis = slidingWindowInMillis;
    this.consumer = consumer;
  }

  long getSlidingWindowInMillis()
  {
    return slidingWindowInMillis;
  }

  /**
   * @param current the collection that just happened
   * @param previous the collection one sliding window before it
   */
  void consume(GCEvent current, GCEvent previous)
  {
    // a pool without a maximum gives no threshold, and nothing is reported
    if (thresholdBytes <= 0)
    {
      return;
    }
    // For example, 400 MB used after the previous collection, 520 MB after the current one and a
    // threshold of 100 MB give a growth of 120 MB, which is reported. Shrinking use gives a
    // negative growth and is never reported.
    long growth = current.getUsedBytesAfterGC(pool) - previous.getUsedBytesAfterGC(pool);
    if (growth >= thresholdBytes)
    {
      // The order is previous first, then current.
      consumer.accept(previous.getMemoryUsageEvent(pool), current.getMemoryUsageEvent(pool));
    }
  }
}
