/*
 * Copies a MutableGCEvent through the superclass's copy constructor. Pool views made from it read
 * this copy directly instead of copying it again.
 */
package com.lanritec.gcs.m3;

/**
 * A garbage collection event that no later notification changes: a copy of the event the
 * notification made, which consumers may keep.
 */
final class ImmutableGCEvent extends MutableGCEvent
{
  ImmutableGCEvent(MutableGCEvent src)
  {
    super(src);
  }

  @Override
  public MemoryUsageEvent getMemoryUsageEvent(MemoryPool pool)
  {
    // no copy is needed of an event that does not change
    return new ImmutableMemoryUsageEventView(pool, this);
  }
}
