/*
 * Holds only the pool and the event. Usage and measure time are read from the event on every call
 * instead of being stored, and the answers stay the same only because the event does not change.
 */
package com.lanritec.gcs.m3;

import java.time.Instant;

/**
 * One pool's memory use after a collection, seen through an event that does not change.
 */
final class ImmutableMemoryUsageEventView implements MemoryUsageEvent
{
  private final MemoryPool pool;
  private final GCEvent event;

  ImmutableMemoryUsageEventView(MemoryPool pool, GCEvent event)
  {
    this.pool = pool;
    this.event = event;
  }

  @Override
  public MemoryPool getPool()
  {
    return pool;
  }

  @Override
  public MemoryUsage getUsage()
  {
    return event.getMemoryUsageAfterGCForPool(pool);
  }

  @Override
  public Instant getMeasureTime()
  {
    return event.getMeasureTime();
  }

  @Override
  public GCEvent getGCEvent()
  {
    return event;
  }

  @Override
  public String toString()
  {
    // getUsage is called here, so the usage printed is read from the event at that moment.
    return pool + ": " + getUsage();
  }
}
