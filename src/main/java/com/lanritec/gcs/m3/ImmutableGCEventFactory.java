/*
 * Fills a scratch MutableGCEvent from the notification, then copies it into an ImmutableGCEvent.
 * Each call therefore returns a new object that no later notification touches.
 */
package com.lanritec.gcs.m3;

import com.sun.management.GarbageCollectionNotificationInfo;

/**
 * Makes a new, unchanging event for every notification, so that consumers may keep events.
 */
class ImmutableGCEventFactory implements GCEventFactory
{
  @Override
  public GCEvent get(long platformStartTime, GarbageCollector collector, GarbageCollectionNotificationInfo gcInfo)
  {
    MutableGCEvent event = new MutableGCEvent();
    event.from(platformStartTime, collector, gcInfo);
    return new ImmutableGCEvent(event);
  }
}
