/*
 * Keeps the change trackers gathered during one evaluation, with at most one per tracked property,
 * and answers whether any of them has seen a change since. A normal instance starts empty, is
 * filled by add as reads are recorded, and hasChanges then asks each tracker in turn. The shared
 * ALWAYS_CHANGED instance ignores add and remove and always answers true.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The change trackers of the properties a declarative expression read while it was evaluated.
 * The expression needs to run again only when one of them reports a change.
 */
public class DeclarativeInputs implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Inputs that are not known: they always count as changed, so the expression runs on every read.
   */
  public static final DeclarativeInputs ALWAYS_CHANGED = new DeclarativeInputs(true);

  /**
   * When set, the tracker list stays empty and every query goes straight to the changed answer.
   */
  private final boolean mAlwaysChanged;

  private final List<ChangeTracker> mTrackers = new ArrayList<>();

  public DeclarativeInputs()
  {
    this(false);
  }

  private DeclarativeInputs(boolean aAlwaysChanged)
  {
    mAlwaysChanged = aAlwaysChanged;
  }

  /**
   * Adds the tracker unless one that tracks the same property is in already.
   */
  public boolean add(ChangeTracker aTracker)
  {
    // Null trackers are ignored, and the shared always-changed instance never takes any, since its
    // answer does not depend on trackers.
    if (mAlwaysChanged || aTracker == null)
    {
      return false;
    }
    // A linear scan using matches, not equals, so a second read of the same property keeps the
    // tracker already held and returns false.
    for (ChangeTracker tracker : mTrackers)
    {
      if (tracker.matches(aTracker))
      {
        return false;
      }
    }
    return mTrackers.add(aTracker);
  }

  /**
   * Removes the trackers that track the same property as the given one.
   */
  public boolean remove(ChangeTracker aTracker)
  {
    if (mAlwaysChanged || aTracker == null)
    {
      return false;
    }
    // removeIf drops every matching tracker, so the result is true when at least one was removed.
    return mTrackers.removeIf(tracker -> tracker.matches(aTracker));
  }

  public boolean hasChanges()
  {
    if (mAlwaysChanged)
    {
      return true;
    }
    // Stops at the first tracker that reports a change; an empty list means nothing was read, so
    // the answer is false.
    for (ChangeTracker tracker : mTrackers)
    {
      if (tracker.hasChanges())
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    return mAlwaysChanged ? "[always changed]" : mTrackers.toString();
  }
}
