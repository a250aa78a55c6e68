/*
 * Gives each thread its own reusable MutableGCEvent. get() refills and returns that thread's one
 * instance for every notification, so a caller must finish with it before the next get(). clear()
 * drops it, and the thread's next get() builds a fresh instance.
 */
package com.lanritec.gcs.m3;

import com.sun.management.GarbageCollectionNotificationInfo;

//Creates thread-local GCEvent objects which are not intended for sharing between threads
class MutableGCEventFactory implements GCEventFactory {
  private final ThreadLocal<MutableGCEvent> localEventHolder = new ThreadLocal<MutableGCEvent>() {
    @Override
    protected MutableGCEvent initialValue() {
      return new MutableGCEvent();
    }
  };

  MutableGCEventFactory() {
  }

  @Override
  public GCEvent get(long platformStartTime, GarbageCollector collector, GarbageCollectionNotificationInfo delegate) {
    return localEventHolder.get().from(platformStartTime, collector, delegate);
  }

  @Override
  public void clear() {
    localEventHolder.remove();
  }
}
