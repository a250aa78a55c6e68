/*
 * Carries the collectors and memory pools covered by one subscription as read-only views. The
 * views wrap the collections passed in rather than copying them, so later changes to those
 * collections still show through.
 */
package com.lanritec.gcs.m3;

import java.util.Collection;
import java.util.Collections;

public class SubscriptionEvent {
  private final Collection<GarbageCollector> collectors;
  private final Collection<MemoryPool> memoryPools;

  SubscriptionEvent(Collection<GarbageCollector> collectors, Collection<MemoryPool> memoryPools) {
    this.collectors = Collections.unmodifiableCollection(collectors);
    this.memoryPools = Collections.unmodifiableCollection(memoryPools);
  }

  public Collection<GarbageCollector> getCollectors() {
    return collectors;
  }

  public Collection<MemoryPool> getMemoryPools() {
    return memoryPools;
  }

  @Override
  public String toString() {
    return "SubscriptionEvent{" +
        "collectors=" + collectors +
        ", memoryPools=" + memoryPools +
        '}';
  }
}
