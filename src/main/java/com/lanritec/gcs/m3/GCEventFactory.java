/*
 * Builds GCEvents from GC notification info; clear is a default no-op.
 */
package com.lanritec.gcs.m3;

import com.sun.management.GarbageCollectionNotificationInfo;

interface GCEventFactory {
  GCEvent get(long seqId, GarbageCollector collector, GarbageCollectionNotificationInfo gcInfo);

  default void clear() {
  }
}
