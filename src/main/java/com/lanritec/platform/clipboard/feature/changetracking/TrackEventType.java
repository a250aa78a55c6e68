/*
 * Each constant's ordinal indexes the counter array in TrackingInfo, so reordering or inserting
 * constants changes that layout.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

/**
 * The kinds of change a tracker can register for: an entry or element added, a value or entry
 * replaced, an entry or element removed.
 */
public enum TrackEventType
{
  ADD,

  UPDATE,

  REMOVE
}
